/*
 * Drives one product form through four modes: add, view detail, edit and copy-add. The mode comes
 * from the intent's classType and is switched in place by the title-bar buttons. Requests go out
 * through SaleAndStorageBusiness and SalesProfitBusiness, and their replies come back into
 * handle(), which dispatches on the action name and fills the views and shared fields such as
 * unitJSONArray, snWarehouseArray, warehouseInitStockArray and stockDetailArray. Sub-screens for
 * class, unit, price, barcode, properties, warehouses, serials, stock and photo are started with
 * request codes and answered in onActivityResult. Saving validates, rebuilds the unit, serial and
 * initial-stock arrays, then sends addMerchandise, and the save reply finishes, resets or copies
 * according to saveMode.
 */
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
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Toast;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import org.json.JSONException;
import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.PinYin;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.json.JSONObject;
import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import android.content.SharedPreferences;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import java.util.Date;
import android.view.inputmethod.InputMethodManager;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.validator.Validator;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.obbedor.wise.seller.order.product.OrderProductSpecificationActivity;
import java.math.BigDecimal;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;

/**
 * Serves as the click listener for most of the form's entries through onClick, and as the image
 * callback whose imageLoaded receives drawables that AsyncImageLoader fetched for the product
 * photo.
 */
public class MerchandiseSaveActivity extends BaseActivity
        implements View.OnClickListener, AsyncImageLoader.ImageCallback {
    /**
     * These indices run from 0 to 4. The request codes below start at 8, so the two sets never
     * share a value.
     */
    public static final int PROPERTY1 = 0;
    public static final int PROPERTY2 = 1;
    public static final int PROPERTY3 = 2;
    public static final int PROPERTY4 = 3;
    public static final int PROPERTY5 = 4;

    /**
     * Request codes of the photo flow: PHOTOHRAPH returns from the camera, which writes temp.jpg,
     * and PHOTOZOOM returns a gallery pick. Both lead to the crop screen, whose result comes back
     * as PHOTORESOULT and is read from photo_uri.
     */
    public static final int PHOTOHRAPH = 8;
    public static final int PHOTOZOOM = 9;
    public static final int PHOTORESOULT = 10;
    /**
     * Request codes of the class picker and the unit picker; the unit picker may also answer with
     * result code 2, which onActivityResult handles before any other branch.
     */
    public static final int SELECT_CLASS = 11;
    public static final int SELECT_UNIT = 12;
    /**
     * Request code of the barcode scanner, whose answer carries the text under SCAN_RESULT.
     */
    public static final int SCAN_BAR_CODE = 13;
    public static final int PICPASSWORDSTATE = 14;

    /**
     * Property names from the server, in the same order as the five property dropdowns; index i
     * supplies the ColumnName for the picker opened with request code i. Being static, it keeps
     * its value for later forms until the next reply replaces it.
     */
    public static JSONArray propertyNameArray = null;
    /**
     * Static flags that isInitStockConsistent reads to choose which stock the serial counts are
     * compared with; initData, the copy handler and resetFormState put both back to false.
     */
    public static boolean hasStartWarehouseSelectActivity = false;
    public static boolean hasEditedInitStock = false;
    /**
     * True while the form adds a product. It makes the price entry demand a chosen unit first and
     * makes a successful save record an add event. It is static and reset to false in onCreate
     * before initData decides.
     */
    public static boolean isAdd = false;
    /**
     * The product's unit rows as sent to the server, row 0 being the main unit; a row may carry
     * UnitId, UnitName, UnitRatio, four prices and BarCode. The unit picker, the barcode screen
     * and the detail reply replace it, and fillUnitDefaults normalizes it before saving.
     */
    public static JSONArray unitJSONArray = null;
    /**
     * Preference key prefix for whether the custom-property section is open; propertyKeySuffix is
     * appended so each user and account set keep their own choice.
     */
    public static String PARAM_IsOpenProperty = "IsOpenProperty";
    private final String firstClickPropertyKey = "IsFirstClickProperty";
    private TextView productCodeView = null;
    /**
     * Created in initData and used for almost every request. Each reply arrives later in handle(),
     * so code that needs a reply's data cannot run right after the call that asks for it.
     */
    SaleAndStorageBusiness saleAndStorageBusiness = null;

    /**
     * The five property dropdowns in fixed order, filled by initDropDownList; position i matches
     * propertyNameArray index i, request code i and the matching selected-id field.
     */
    List<DropDownView> dropDownViews = null;
    /**
     * 1 when the main unit allows decimal quantities, as the unit picker or the unit rows report.
     * While it is 1 serial numbers cannot be switched on, and it is passed to the unit,
     * initial-stock and stock-warning screens.
     */
    int isDecimal = 0;
    /**
     * URL of the product photo, set by the upload reply, the detail reply or a barcode match, and
     * sent with the save. An empty value means no photo and leaves the clear-picture entry out of
     * the photo pad.
     */
    String imagePath = "";
    /**
     * Per-warehouse serial data holding WarehouseId, BranchId, SNCount, SnList and sometimes
     * ProductCount or InitStock. It comes from the serial-detail reply or the warehouse screen and
     * feeds buildSnJSONArray and both initial-stock builders.
     */
    JSONArray snWarehouseArray = null;
    /**
     * InitStock rows loaded with the product detail. getInitPriceByWarehouse takes prices from it,
     * areStocksIntegers falls back to it, and the copy paths clear it.
     */
    JSONArray baseInitStockArray = null;
    int saveMode = 0;
    /**
     * Last photo drawable shown; enableEditing puts the upload placeholder in only when it is
     * null.
     */
    Drawable productDrawable = null;
    /**
     * Loader of the current photo, created whenever a photo URL is known.
     */
    AsyncImageLoader imageLoader = null;
    /**
     * Initial-stock rows sent with the save, one per warehouse with WarehouseId, InitStock,
     * InitPrice and InitAmt. They come from the initial-value screen, or are built from serial
     * counts when serials are on and no rows exist.
     */
    JSONArray warehouseInitStockArray = null;
    /**
     * Per-warehouse stock-warning rows, loaded from ProductWarningList or returned by the
     * stock-warning screen, and sent unchanged with the save.
     */
    JSONArray warehouseStockWarnArray = null;
    int snWarehouseIndex = 0;
    private View rootView;
    /**
     * Per-warehouse stock from the product-count reply; getInitStockByWarehouse reads its
     * InitStock when a product with serials is referenced by bills.
     */
    private JSONArray originalStockArray;
    /**
     * Per-warehouse stock from the stock-spread reply with stopped warehouses removed;
     * isInitStockConsistent compares its StockCount with the serial counts.
     */
    private JSONArray stockDetailArray;
    /**
     * Read-only barcode field of a single-unit product in detail mode; enableEditing hides it
     * again.
     */
    private FormEditText noMultiBarcodeEdit;
    private DropDownView specDropDown;
    /**
     * Barcode text captured just before the unit picker opens, later handed to the barcode screen
     * as tiaoCode.
     */
    private String barCode = "";
    /**
     * Menu id passed to every BusiUtil.getPermByMenuId check for view, add/edit, delete, stop and
     * initial-stock rights.
     */
    private String menuId = "140101";
    private boolean isBarCodeChanged = true;
    /**
     * Set once the initial-value screen returns data; validateInput uses it only to choose which
     * message explains a stock and serial mismatch.
     */
    private boolean isInitStockEntered = false;
    private TitleBarView titleBar = null;
    private ImageView photoImageView = null;
    private ImageView serialNoStateIcon = null;
    private DropDownView classDropDown = null;
    private DropDownView unitDropDown = null;
    private MenuView barcodeMenu = null;
    private MenuView priceMenu = null;
    private MenuView initStockMenu = null;
    private MenuView stockWarnMenu = null;
    private ImageView multiPropertyIcon = null;
    private DropDownView property1View = null;
    private DropDownView property2View = null;
    private DropDownView customProperty1View = null;
    private DropDownView customProperty2View = null;
    private DropDownView customProperty3View = null;
    private LinearLayout deleteLayout = null;
    private LinearLayout propertyLayout = null;
    private EditText barCodeEdit = null;
    private LinearLayout notMultiUnitPriceLayout = null;
    private LinearLayout barcodeLayout = null;
    private LinearLayout managePriceLayout = null;
    private LinearLayout multiUnitBarCodeLayout = null;
    private ImageView stopIcon = null;
    private boolean hasChanged = false;
    /**
     * The photo pad; onKeyDown and the pad's own buttons hide it.
     */
    private ContentPad contentPad = null;
    private boolean isPhotoPadShown = false;
    /**
     * Barcode of the last lookup, so leaving the field or scanning the same code again sends no
     * second query; it is cleared after each successful save.
     */
    private String lastQueriedBarcode = "";
    /**
     * True after a barcode lookup found an existing product; submitMerchandise then replaces the
     * unit rows by one row built from the matched unit name. Choosing a unit or the clear link
     * sets it back to false.
     */
    private boolean isBarcodeMatched = false;

    /**
     * Sent with barcodeId through UpdateBarCodeHot: "1" after a match, "0" after the user clears
     * the auto-filled values.
     */
    private String barcodeHotFlag = "";

    /**
     * Single-row unit array built at save time from a barcode match; it becomes unitJSONArray.
     */
    private JSONArray newUnitArray = null;

    /**
     * Decoded bitmap of the cropped photo, or of the first load after an upload;
     * saveProductPhotoToCache writes it and therefore needs it set.
     */
    private Bitmap productBitmap = null;
    /**
     * Id and name of the chosen product class; the name also feeds the pinyin-based product code.
     */
    private String classId = "";
    private String className = "";
    /**
     * True when the unit choice has vice units; it hides the single-unit price and barcode fields,
     * skips the price checks in validateInput and blocks serial numbers.
     */
    private boolean isMultiUnit = false;
    /**
     * Whether the custom-property section is open; read from preferences, derived from loaded
     * property ids, or flipped by the property icon. enableEditing shows all five dropdowns while
     * it is true.
     */
    private boolean isPropertyOpen = true;
    /**
     * Main unit and up to three vice units with their ratios to the main unit. They come from the
     * unit picker or the loaded unit rows and go to the unit, price and barcode screens; an empty
     * vice id means that slot is unused.
     */
    private String mainUnitId = "";
    private String viceUnitId1 = "";
    private String viceUnitId2 = "";
    private String viceUnitId3 = "";
    private String unitName = "";
    private String viceUnitName1 = "";
    private String viceUnitName2 = "";
    private String viceUnitName3 = "";
    private double viceUnitRatio1 = 0d;
    private double viceUnitRatio2 = 0d;
    private double viceUnitRatio3 = 0d;

    /**
     * 1 when the product is enabled, 0 when stopped; toggled by the stop icon and sent with the
     * save.
     */
    private int productState = 1;

    /**
     * Selected ids of the five properties: firstSelectedId goes with property 1 and request code
     * 0, productAttr2 with 1, productAttr3 with 2, fourthSelectedId with 3 and fifthSelectedId
     * with 4. The specification screen may overwrite all five at once.
     */
    private String firstSelectedId = "";
    private String productAttr2 = "";
    private String productAttr3 = "";
    private String fourthSelectedId = "";
    private String fifthSelectedId = "";

    /**
     * Empty for a product not yet saved. queryDetailPage takes it from the ProductId extra, and
     * the copy paths clear it so the next save creates a new product.
     */
    private String productId = "";
    /**
     * Id of the product being copied; the stock-spread query and the initial-value screen use it
     * to reach the source product's stock.
     */
    private String copiedProductId = "";
    /**
     * Serial-number switch of this form, sent with the save; it decides whether buildSnJSONArray,
     * the initial-stock builders and the consistency check in validateInput do any work.
     */
    private int snManageState = 0;

    /**
     * MD5 of user id plus account-set id, appended to preference keys; if hashing throws, the
     * plain concatenation stays.
     */
    private String propertyKeySuffix = "";

    private Uri photoUri = null;
    /**
     * Next product number from the bill-number reply; buildFirstPinYinName puts the class initials
     * into its _FL_ segment.
     */
    private String billNo = "";
    /**
     * Code of the loaded product; buildFirstPinYinName falls back to it when billNo is empty.
     */
    private String productCode = "";
    /**
     * True while the form is a copy of an existing product; the bill-number reply then shows a
     * class-based code and no default class is fetched.
     */
    private boolean isCopyMode = false;

    /**
     * Set just before a freshly uploaded photo is loaded, so imageLoaded caches that bitmap once
     * and later loads only display.
     */
    private boolean isFirstImageLoad = false;

    /**
     * Guards against a second addMerchandise while one is pending; the save reply and every failed
     * reply clear it.
     */
    private boolean isSaving = false;

    /**
     * Whether business bills reference this product, from the isRefByBills reply. It blocks
     * switching serials off and editing serials, and makes initial stock come from
     * originalStockArray.
     */
    private boolean isReferenced = false;
    /**
     * Whether the product sits in a pending stock in/out bill, from the isProductInWaitIOBill
     * reply; it blocks stopping the product and switching serials on.
     */
    private boolean hasPendingIo = false;

    /**
     * True when the loaded product already had serial management. Unlike snManageState it does not
     * follow the switch, so the reference rules apply only to products saved with serials.
     */
    private boolean isSnMerchandise = false;

    private boolean isPropertyEnabled = false;

    /**
     * Product form text plus up to five property ids and names; the specification screen edits it,
     * and getProductSpecification gives the spec value sent with the save.
     */
    private OrderProductSpecificationEntity specificationEntity = new OrderProductSpecificationEntity();
    /**
     * Current mode, set together with the title wherever the mode changes; shakeAction and the
     * specification, initial-value and stock-warning handlers read it.
     */
    private int operationType = 1;

    // Message 10 comes from the sensor listener and triggers the shake action
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 10:
                    // Nothing happens while BaseActivity.IsOpenHelpPage is set.
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Whether the tip about copying property combinations is still due; the first click on the
     * property icon loads and stores it in preferences.
     */
    private boolean isFirstClickProperty = true;

    /**
     * Result code that onActivityResult ignores, apart from its unit-picker branch.
     */
    public static final int NONE = 7;

    /**
     * Barcode record id from a barcode match, passed to UpdateBarCodeHot on save or when the
     * auto-fill is cleared.
     */
    private String barcodeId = "";
    /**
     * Request codes of the warehouse/serial screen, the initial-value screen, the barcode screen,
     * the specification screen and the stock-warning screen; with 0 to 14, 900 and 1000 they keep
     * the branches of onActivityResult apart.
     */
    public static final int INTENT_TO_SELECT_WAREHOUSE = 15;
    public static final int INTENT_TO_INPUT_INIT_VALUE = 16;
    public static final int INTENT_TO_INPUT_BARCODE = 17;
    public static final int SPECIFICATION_REQUEST_CODE = 18;
    public static final int STOCKWARN_REQUEST_CODE = 19;

    /**
     * Whether one stock-warning value applies to all warehouses; passed to and returned by the
     * stock-warning screen.
     */
    private boolean allStockWarnSame = true;

    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Unit entities for the five-price editor, filled by openPriceEditor and fillUnitInfo;
     * entities for rows the unit list lacks keep earlier values.
     */
    private UnitEntity baseUnitEntity = new UnitEntity();
    private UnitEntity secondUnitEntity = new UnitEntity();
    private UnitEntity thirdUnitEntity = new UnitEntity();
    private UnitEntity fourthUnitEntity = new UnitEntity();

    /**
     * Compresses to JPEG at quality 70 and Base64-encodes the bytes with the DEFAULT flag, which
     * wraps lines; the result is the upload body for the product photo.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The sensor listener posts message 10 to handler on a shake. getAllViews must run before
     * initData, which uses titleBar, the dropdowns and productCodeView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.merchandise_save);

        isAdd = false;
        getAllViews();
        initData();
    }

    /**
     * Binds the views of the current layout and wires click handling. resetFormState calls it
     * again after inflating a fresh layout, so every field here is rebound then.
     */
    public void getAllViews() {
        deleteLayout = (LinearLayout) findViewById(R.id.delete_merchandise);
        // Without delete rights the delete row stays hidden; entering edit mode repeats this check
        // after showing it.
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
            deleteLayout.setVisibility(View.GONE);
        }

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        serialNoStateIcon = (ImageView) findViewById(R.id.serial_no_stop_state_img);
        photoImageView = (ImageView) findViewById(R.id.upload_image);
        classDropDown = (DropDownView) findViewById(R.id.product_class);
        unitDropDown = (DropDownView) findViewById(R.id.unit);
        barCodeEdit = (EditText) findViewById(R.id.bar_code_text);
        barCodeEdit.setCursorVisible(false);

        // The cursor stays hidden until the field is touched; returning false leaves the touch to
        // the EditText, so focus and selection still work.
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

        property1View = (DropDownView) findViewById(R.id.property_1);
        property2View = (DropDownView) findViewById(R.id.property_2);
        customProperty1View = (DropDownView) findViewById(R.id.custom_property_1);
        customProperty2View = (DropDownView) findViewById(R.id.custom_property_2);
        customProperty3View = (DropDownView) findViewById(R.id.custom_property_3);

        productCodeView = (TextView) findViewById(R.id.product_no);

        // The same serial_no_stop_state_img view is held as serialNoStateIcon, and this activity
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

        // With client rank prices on, the single-unit price fields give way to the
        // price-management entry.
        if (UserLoginInfo.getInstances().isOpenClientRankPrice()) {
            managePriceLayout.setVisibility(View.VISIBLE);
            notMultiUnitPriceLayout.setVisibility(View.GONE);
        }

        // For product type 2 the property line and specification dropdown are hidden and the plain
        // form field is shown instead.
        if (2 == BusiUtil.getProductType()) {
            findViewById(R.id.all_property_line).setVisibility(View.GONE);
            findViewById(R.id.product_form).setVisibility(View.VISIBLE);
            specDropDown.setVisibility(View.GONE);
        }

        // Detail mode closes at once; the other modes ask before dropping unsaved input, the same
        // as the back key in onKeyDown.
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








	private Uri photo_uri; // 保存裁剪后图片的uri
	int selectedIndex;


	/**
	 * Picks the mode from the classType extra, sets up the title-bar buttons for it and sends the
	 * first requests, whose replies arrive later in handle(). In detail mode the product itself is
	 * not asked for here: the serial-config reply calls queryDetailPage, so isOpenSn is known
	 * before setDetailPage runs. resetFormState calls this again after a save-and-add.
	 */
	public void initData()
	{
		propertyKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
		try {
			propertyKeySuffix = MD5.md5(propertyKeySuffix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a classType extra the form is an add form.
		if (getIntent().hasExtra("classType")) {
			subclassType = getIntent().getStringExtra("classType");
			// Only the exact value AddMerchandise counts as adding.
			isAdd = subclassType.equals("AddMerchandise");

		} else {
			subclassType = "AddMerchandise";
			isAdd =  true;
		}

		// The crop output goes to camera/crop.jpg under external storage; startPhotoZoom names
		// photo_uri as output and the PHOTORESOULT branch reads the bitmap back from it.
		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator
				+ "camera");
		if (!file.exists()) // 创建父路径
			file.mkdir();
		photo_uri = Uri.fromFile(new File(file, "crop.jpg"));
		// The unit array is static, so it is emptied here to keep units of an earlier form out of
		// this one.
		unitJSONArray = new JSONArray();
		// Must follow getAllViews, because it stores the property views themselves.
		initDropDownList(); // 初始化下拉框
		saleAndStorageBusiness = new SaleAndStorageBusiness(MerchandiseSaveActivity.this);
		// Its reply sets state; state 3 makes checkInventoryLock and the initial-stock entries
		// refuse changes.
		querySOBState();
		// Edit and copy buttons need this CanOperate extra, which defaults to true, as well as
		// add/edit rights.
		boolean hasMenPermission ;//判断是否有权限编辑商品
		if(getIntent().hasExtra("CanOperate"))
		{
			hasMenPermission = getIntent().getBooleanExtra("CanOperate",true);
		}
		else {
			hasMenPermission = true;
		}

		if (subclassType.equals("ViewMerchandiseDetail")) // 查看商品详情
		{
			//权限验证逻辑begin
			if(! BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
				AndroidUtil.showToastMessage(baseContext, this.getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				this.finish();
			}
			//权限验证逻辑end

			operationType = 3;
			titleBar.setTitle("商品详细");
			// The edit button turns the detail view into an edit form in place instead of opening
			// a new screen.
			if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && hasMenPermission)
			{
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// LoginActivity.IsCanEditData false blocks every change and only shows a
						// toast.
						if (!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						}
						else
						{
							Log.d("MerchandiseSaveActivity", "onClick: "+ warehouseInitStockArray);
							// With state 3 this shows a dialog whose buttons finish the activity.
							checkInventoryLock();
							subclassType = "EditMerchandise";
							deleteLayout.setVisibility(View.VISIBLE);
							if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE)) {
								deleteLayout.setVisibility(View.GONE);
							}
							enableEditing();
							titleBar.setTitle("编辑商品");
							operationType = 2;
							titleBar.setBtnRightSecond(false);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener()
							{
								@Override
								public void onClick(View arg0)
								{
									saveMode=0;
									submitMerchandise();
								}
							}, "保存");//编辑完成
							initMoreMenu();
							// In edit mode the initial-stock entry shows only with initial-stock
							// rights.
							updateInitStockVisibility();
							try {
								// Its reply fills stockDetailArray, which the serial consistency
								// check needs once serial data is edited.
								new SalesProfitBusiness(MerchandiseSaveActivity.this).queryProductStockSpreadList(productId,"","");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d("MerchandiseSaveActivity", "onClick: "+ warehouseInitStockArray);
							// Edit and copy both end with the caret in the name field and the
							// keyboard up.
							focusEditTextWithKeyboard((FormEditText) findViewById(R.id.product_name));
						}
					}
				}, "编辑商品");//编辑商品
			}

			// Copy-add keeps every field value but drops the product identity, photo, serial data
			// and initial stock, then asks for a new product number.
			if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && hasMenPermission)
			{
				titleBar.setBtnRightSecond(R.drawable.copy,new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!LoginActivity.IsCanEditData){
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,"当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
						}else{
							// The source id must be saved before productId is cleared below. The
							// stock-spread query later in this handler uses copiedProductId to copy
							// the original initial stock. When snManageState is not 0, copiedProductId
							// keeps its earlier value.
							if(snManageState == 0){
								copiedProductId = productId;
								copyOriginalInitStock();
							}
							warehouseInitStockArray = null;
							productId="";  //复制商品的时候，提前清掉productId
							// These flags came from the source product's replies; left set they
							// would block or reshape the copy's serial and stock handling in
							// validateInput and the builders.
							hasPendingIo=false;
							hasStartWarehouseSelectActivity=false;
							hasEditedInitStock = false;
							isReferenced  = false;
							baseInitStockArray = null;
							snWarehouseArray=null;
							snJSONArray=null;
							isCopyMode = true;
							// With isCopyMode set, the bill-number reply shows a code built from
							// the class and fetches no default class, so the copied class stays.
							queryBillNo();
							subclassType = "AddMerchandise";
							isAdd=true;
							enableEditing();
							titleBar.setTitle("复制新增商品");
							operationType = 4;
							deleteLayout.setVisibility(View.GONE);
							titleBar.setBtnRightSecond(false);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									saveMode = 0;// 保存后返回
									submitMerchandise();
								}
							},"保存");//编辑完成
							//归空图片
							imagePath = "";
							photoImageView.setImageResource(R.drawable.default_upload_photo);
							initMoreMenu();
							try {
								// The query targets the source product, since productId is already
								// empty.
								new SalesProfitBusiness(MerchandiseSaveActivity.this).queryProductStockSpreadList(copiedProductId,"","");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Without initial-stock rights the copy offers neither initial stock
							// nor serial management.
							if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)){
								findViewById(R.id.init_value).setVisibility(View.GONE);
								findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
							}
							focusEditTextWithKeyboard((FormEditText) findViewById(R.id.product_name));
						}
					}
				},"复制新增");
			}
			loadPropertyList();// 加载商品自定义属性
			queryIsOpenSn(); // 获取是否开启了序列号功能
		}
		else if (subclassType.equals("AddMerchandise")) {
			// Add mode: save button, more menu, property names, serial config, a new product
			// number and the price rows the permissions allow.
			operationType = 1;
			titleBar.setTitle("新增商品");
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					saveMode = 0;// 保存后返回
					submitMerchandise();
				}
			}, "保存");//编辑完成
			initMoreMenu();
			loadPropertyList();// 加载商品自定义属性
			queryIsOpenSn(); // 获取是否开启了序列号功能
			queryBillNo();
			applyPricePermissions();
		}

		((FormEditText) findViewById(R.id.product_name)).setTxtSizeBold();

		final EditText barCodeText = (EditText) findViewById(R.id.bar_code_text);
		// Caps user input at 50 characters. Pasting 60 characters with the caret at 60 leaves the
		// first 50 with the caret at 50; a caret at 10 stays at 10.
		barCodeText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only edits made while the field is enabled and focused count; a scan written
				// with setText while another view has focus does not mark the barcode as changed.
				if (barCodeText.isEnabled() && barCodeText.isFocused())
				{
					// The barcode changed since the last lookup. The flag is cleared
					// only after a lookup is sent.
					isBarCodeChanged = true;
					LogUtil.d("addTextChangedListener",isBarCodeChanged+"");
					Editable Text = barCodeText.getText();
					if(barCodeText.getText().length() >50){
						Toast.makeText(MerchandiseSaveActivity.this,"你输入的字数已经超过了限制！",Toast.LENGTH_SHORT).show();
						int selEndIndex = Selection.getSelectionEnd(Text);
						String str = Text.toString();
						//截取新字符串
						String newStr = str.substring(0,50);
						// setText runs this watcher again, now with 50 characters, so the cap
						// branch is not taken a second time.
						barCodeText.setText(newStr);
						Text = barCodeText.getText();
						int newLen = Text.length();
						if(selEndIndex > newLen)
						{
							selEndIndex = Text.length();
						}
						//设置新光标所在的位置
						Selection.setSelection(Text, selEndIndex);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});

		updateInitStockVisibility();
		hasStartWarehouseSelectActivity = false;
		hasEditedInitStock = false;
		final FormEditText txtProductForm = (FormEditText) findViewById(R.id.product_form);
		// 条码联想查询
		final FormEditText txtProductName = (FormEditText)findViewById(R.id.product_name);
		final FormEditText txtSaleUnitPrice = (FormEditText)findViewById(R.id.sale_price);
		// Looks up a barcode when the field loses focus, but only if it is non-empty and changed
		// by the user, the name, form and sale price are still blank (form "无" counts as blank),
		// and it differs from the last queried code. The reply fills the form in handle().
		barCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(StringUtil.isStringNotEmpty(barCodeText.getText().toString())){
						if(isBarCodeChanged) {
							if (StringUtil.isStringEmpty(txtProductName.getText().toString())
									&& (StringUtil.isStringEmpty(txtProductForm.getText().toString())
									|| txtProductForm.getText().toString().equals("无"))
									&& StringUtil.isStringEmpty(txtSaleUnitPrice.getText().toString())) {
								if (StringUtil.isStringEmpty(lastQueriedBarcode) //最后一次查询的条码为空时直接查询
										|| !lastQueriedBarcode.equals(barCodeText.getText().toString())) { //条码与上次查询的不同，则进行查询
									try {
										saleAndStorageBusiness.queryProductByBarcode(barCodeText.getText().toString());
										lastQueriedBarcode = barCodeText.getText().toString(); //缓存最后一次联想查询的条码值
										// Both flags change only after the request is sent, so a
										// JSONException leaves the next focus loss free to try
										// again.
										isBarCodeChanged = false;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		});
	}
    /**
	 * 查询商品业务编号
	 */
	private void queryBillNo() {
		// Asks for the next product number of the add-product type with the user's contact and
		// account-set ids; the reply goes to initBusiNo.
		UserLoginInfo loginInfo = UserLoginInfo.getInstances();
		String accountId = loginInfo.getContactId();
		String subId = loginInfo.getSobId();
		try {
			saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_AddMerchandise, accountId,subId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the number from the bill-number reply. In copy mode the code shown is built from the
	 * current class name instead, so the copy gets a code in its class's pattern.
	 */
	public void initBusiNo(BusinessData data) throws JSONException {
			billNo = data.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
			// isCopyMode decides which value is shown. It is set by both copy paths ("复制新增"
			// and "保存并复制新增").
			if(isCopyMode){
				productCodeView.setText(buildFirstPinYinName(className));
			}else{
				productCodeView.setText(billNo);
			}

	}

	/**
	 * 初始化更多按钮
	 */
	private void initMoreMenu(){
		/*begin 初始化右三按钮多选数据*/
		List<View.OnClickListener> onClickList = new LinkedList<>();
		// The two listeners and the two menu names below are added in the same order.
		onClickList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBar.popupWindow.dismiss();
				// saveMode 1 = save and add new, 2 = save and copy-add, 0 = save and return.
				saveMode = 1;//保存并新增
				submitMerchandise();
			}
		});
		onClickList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBar.popupWindow.dismiss();
				saveMode = 2;//保存并复制新增
				// isCopyMode is set before submitting, so the bill-number request in the save
				// reply already builds a class-based code.
				isCopyMode = true;
				submitMerchandise();
			}
		});
		//设置多选名称
		List<String> moreMenuList = new LinkedList<>();
		moreMenuList.add("保存并新增");
		moreMenuList.add("保存并复制新增");
		titleBar.setBtnRightThird(R.drawable.title_more_btn, onClickList, moreMenuList, "更多");
		/*end 初始化右三按钮多选数据*/
	}

	/**
	 * Fixed order of the five property views; the index of each view is its property position.
	 */
	private void initDropDownList(){
		dropDownViews = new ArrayList<>();
		dropDownViews.add(property1View);
		dropDownViews.add(property2View);
		dropDownViews.add(customProperty1View);
		dropDownViews.add(customProperty2View);
		dropDownViews.add(customProperty3View);
	}

	/**
	 * Sends four requests for the product in ProductId: its detail (to setDetailPage), whether
	 * bills reference it (isReferenced), its stock per warehouse (originalStockArray) and whether
	 * pending in/out bills hold it (hasPendingIo). Called from the serial-config reply in detail
	 * mode.
	 */
	public void queryDetailPage(){
		try
		{
			productId = getIntent().getStringExtra("ProductId");
			saleAndStorageBusiness.queryMerchandiseById("",productId);
			// The reference query is skipped when no id came with the intent.
			if(!TextUtils.isEmpty(productId)){
				saleAndStorageBusiness.isRefByBills(productId);  // 判断商品是否被业务单据引用了
			}
			saleAndStorageBusiness.getProductCountInEveryWarehouseByProductId(productId);//获取商品在每个仓库中的库存
			saleAndStorageBusiness.isProductInWaitIOBill(productId);//判断商品是否在待出入库单据中
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void getSOBState(BusinessData busiData) throws JSONException {
		// state drives the inventory-lock checks (value 3) and some serial label rules (value 0).
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}

	/**
	 * 查询商品自定义属性列表
	 */
	private void loadPropertyList(){
		try
		{
			if (false) {
				throw (JSONException) null;
			}
			// The reply goes to initPropertyNameList, which shows one dropdown per property name.
			saleAndStorageBusiness.queryPropertyList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system crop screen on the picked or captured image with a 1:1 frame and 600x600
	 * output. return-data is false, so the crop is written to photo_uri instead of travelling in
	 * the result intent; the PHOTORESOULT branch decodes that file.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("output", photo_uri);
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Returns the _data column of the first row for a content URI, or null when the query yields
	 * no rows.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { "_data" };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		String result = null;
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		}
		cursor.close();
		return result;
	}


	
	
	

	/**
	 * 条码控件
	 */
	
	
	
	
	/**
	 * 商品照片
	 */

	
	
	
	
	
	
	/**
	 * 添加商品启动相机或本地照片获得URI
	 */
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every sub-screen answers here, mostly matched on request code plus result code 1.
		// Unit-picker result code 2 is handled first, even for NONE: it renames the main unit or,
		// with IsDelUnit, clears the unit and all unit rows.
		if(requestCode == SELECT_UNIT)
		{
			if(resultCode == 2)
			{
				if (data.hasExtra("unitName"))
				{
					unitDropDown.setText(data.getStringExtra("unitName"));
					unitName = data.getStringExtra("unitName");
				}
				
				if (data.hasExtra("IsDelUnit"))
				{
					unitDropDown.setText("", "");
					mainUnitId = "";
					unitJSONArray = new JSONArray();
					unitName = "";
				}
			}
		}
		
		// Apart from the branch above, a NONE result does nothing.
		if(resultCode != NONE)
		{
			if(requestCode == PHOTOHRAPH && resultCode == RESULT_OK)
			{
				// The camera wrote temp.jpg, the file named in the capture intent, which goes
				// straight to cropping.
				File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				startPhotoZoom(Uri.fromFile(picture));
			}else
			{
				// The price screen (1000) is handled even without result data: focus returns to
				// the price entry, and with client rank prices on for product type 0 the unit
				// entities are refreshed from unitJSONArray.
				if(requestCode == 1000)
				{
					priceMenu.setFocusable(true);
					priceMenu.setFocusableInTouchMode(true);
					priceMenu.requestFocus();
					priceMenu.requestFocusFromTouch();
					
					if(BusiUtil.getProductType() ==0 && UserLoginInfo.getInstances().isOpenClientRankPrice())
						fillUnitInfo();
				}
				// Every branch below needs result data; a result without an intent skips them and
				// super.onActivityResult as well.
				if (data != null)
				{
					if (requestCode == PHOTOZOOM)
					{
						if (data != null)
						{
							Uri uri = data.getData();
							startPhotoZoom(uri);
						}
					}else if (requestCode == PHOTORESOULT
							&& resultCode == RESULT_OK)
					{
						if(photo_uri!=null)
						{
							// Decodes the cropped file and uploads it as Base64; the upload reply
							// sets imagePath and shows the photo.
							productBitmap = loadBitmapFromUri(photo_uri);
							if(productBitmap!=null)
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								productBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
								String base64String = getBitmapStrBase64(productBitmap);
								try {
									saleAndStorageBusiness.uploadProductPhoto(base64String);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
					}else if (requestCode == SELECT_CLASS && resultCode == 1)
					{
						// A new class regenerates the product code from its name's pinyin
						// initials.
						classId = data.getStringExtra("ClassId");
						className = data.getStringExtra("ClassName");
						productCodeView.setText(buildFirstPinYinName(className));
						classDropDown.setText(className,true);
						classDropDown.requestFocus();
					}else if (requestCode == SELECT_UNIT && resultCode == 1)
					{
						// Picking a unit drops a barcode match, so the save keeps the chosen units
						// instead of the matched single row.
						isBarcodeMatched = false;
						try {
							if(!isAddPage())
							{
								// Outside add mode the first initial-stock row is checked against
								// the new unit: InitStock "2.5" with IsDecimal 0 refuses the pick
								// and changes nothing, while a missing IsDecimal extra counts as 1
								// and passes.
								String initStockStr = "";
								if (warehouseInitStockArray != null)
								{
									initStockStr = warehouseInitStockArray.getJSONObject(0).get("InitStock").toString();
								}else{
									initStockStr= baseInitStockArray.getJSONObject(0).get("InitStock").toString();
								}
								// 期初库存为小数时，所选单位必须允许小数
								if(!CommonUtil.checkInt(initStockStr)
										&& data.getIntExtra("IsDecimal", 1) !=1)
								{
									alert("期初库存为小数且所选择单位不允许小数，请重新选择单位");
									return ;
								}
								// isMultiUnit must be set before applyUnitResult, which branches
								// on it.
								isMultiUnit = data.getBooleanExtra("IsMultiUnit", false);
								applyUnitResult(data);
							}else
							{
								isMultiUnit = data.getBooleanExtra("IsMultiUnit", false);
								
								// On the add page a unit pick hides the auto-fill notice and the
								// barcode banner.
								TextView baseinfoTextView = (TextView) findViewById(R.id.baseinfo);
								TextView clean_antoinfoTextView = (TextView) findViewById(R.id.clean_antoinfo);
								baseinfoTextView.setText("基本信息");
								clean_antoinfoTextView.setVisibility(View.GONE);
								
								findViewById(R.id.barcode_top).setVisibility(View.GONE);
								
								handleAddPageIntent(data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else if(resultCode == 222)//扫码结果
					{
						if(data != null)
						{
							// Result code 222 marks a barcode answer carried under Barcode,
							// whatever the request code; the same auto-lookup test as the focus
							// listener follows.
							String result = data.getStringExtra("Barcode");
							barCodeEdit.setText(result);
							// 输入条码后，判断是否需要自动填充条码
							FormEditText productName = (FormEditText) findViewById(R.id.product_name);
							FormEditText productForm = (FormEditText) findViewById(R.id.product_form);
							FormEditText productPrice = (FormEditText) findViewById(R.id.sale_price);
							if (StringUtil.isStringEmpty(productName.getText()
									.toString())
									&& (StringUtil.isStringEmpty(productForm.getText()
											.toString()) || productForm.getText()
											.toString().equals("无"))
									&& StringUtil.isStringEmpty(productPrice.getText()
											.toString())
									&& (StringUtil.isStringEmpty(lastQueriedBarcode) || !lastQueriedBarcode
											.equals(barCodeEdit.getText().toString())))
							{
								try {
									saleAndStorageBusiness
											.queryProductByBarcode(barCodeEdit.getText()
													.toString());
									this.lastQueriedBarcode = barCodeEdit.getText()
											.toString();
									this.isBarCodeChanged = false;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else if(requestCode == SCAN_BAR_CODE)//扫码结果
					{
						// The scanner answers under SCAN_RESULT; the same auto-lookup test
						// follows.
						if(data != null)
						{
							String result = data.getStringExtra("SCAN_RESULT");
							barCodeEdit.setText(result);
							// 输入条码后，判断是否需要自动填充条码
							FormEditText productName = (FormEditText) findViewById(R.id.product_name);
							FormEditText productForm = (FormEditText) findViewById(R.id.product_form);
							FormEditText productPrice = (FormEditText) findViewById(R.id.sale_price);
							if (StringUtil.isStringEmpty(productName.getText()
									.toString())
									&& (StringUtil.isStringEmpty(productForm.getText()
											.toString()) || productForm.getText()
											.toString().equals("无"))
									&& StringUtil.isStringEmpty(productPrice.getText()
											.toString())
									&& (StringUtil.isStringEmpty(lastQueriedBarcode) || !lastQueriedBarcode
											.equals(barCodeEdit.getText().toString())))
							{
								try {
									saleAndStorageBusiness
											.queryProductByBarcode(barCodeEdit.getText()
													.toString());
									this.lastQueriedBarcode = barCodeEdit.getText()
											.toString();
									this.isBarCodeChanged = false;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else if(requestCode == 0 && resultCode == 1)
					{
						// The picked name goes only to the dropdown; the stored category name stays
						// unchanged.
						String propertyName = data.getStringExtra("Name");
						// Property pickers answer with the property position 0 to 4 as request
						// code, and the id goes to the matching selected-id field.
						firstSelectedId = data.getStringExtra("SelectedId");
						property1View.setText(propertyName,true);
						property1View.setFocusable(true);
						property1View.setFocusableInTouchMode(true);
						property1View.requestFocus();
						property1View.requestFocusFromTouch();
					}else if(requestCode == 1 && resultCode == 1)
					{
						String propertyName = data.getStringExtra("Name");
						productAttr2 = data.getStringExtra("SelectedId");
						property2View.setText(propertyName,true);
						property2View.setFocusable(true);
						property2View.setFocusableInTouchMode(true);
						property2View.requestFocus();
						property2View.requestFocusFromTouch();
					}else if(requestCode == 2 && resultCode == 1)
					{
						String propertyName = data.getStringExtra("Name");
						productAttr3 = data.getStringExtra("SelectedId");
						customProperty1View.setText(propertyName,true);
						customProperty1View.setFocusable(true);
						customProperty1View.setFocusableInTouchMode(true);
						customProperty1View.requestFocus();
						customProperty1View.requestFocusFromTouch();
					}else if(requestCode == 3 && resultCode == 1)
					{
						String propertyName = data.getStringExtra("Name");
						fourthSelectedId = data.getStringExtra("SelectedId");
						customProperty2View.setText(propertyName,true);
						customProperty2View.setFocusable(true);
						customProperty2View.setFocusableInTouchMode(true);
						customProperty2View.requestFocus();
						customProperty2View.requestFocusFromTouch();
					}else if(requestCode == SPECIFICATION_REQUEST_CODE && resultCode == 1)
					{
						// Only a multi-specification answer replaces the five ids and names;
						// otherwise the ids keep their values and the names stay empty. With all
						// ids empty the entity carries only the form text, else the form text plus
						// ids and names.
						String productSpecification = data.getStringExtra("ProductSpecification");
						String specificationName1 = "";
						String specificationName2 = "", specificationName3 = "", specificationName4 = "", specificationName5 = "";
						
						boolean isMultiSpc = data.getBooleanExtra("IsMultiSpecification",false);
						if(isMultiSpc)
						{
							firstSelectedId= data.getStringExtra("SpecificationId1");
							productAttr2 = data.getStringExtra("SpecificationId2");
							productAttr3 = data.getStringExtra("SpecificationId3");
							fourthSelectedId = data.getStringExtra("SpecificationId4");
							fifthSelectedId = data.getStringExtra("SpecificationId5");
							specificationName1 = data.getStringExtra("SpecificationName1");
							specificationName2 = data.getStringExtra("SpecificationName2");
							specificationName3 = data.getStringExtra("SpecificationName3");
							specificationName4 = data.getStringExtra("SpecificationName4");
							specificationName5 = data.getStringExtra("SpecificationName5");
						}
						
						if (StringUtil.isStringEmpty(firstSelectedId)
								&& StringUtil.isStringEmpty(productAttr2)
								&& StringUtil.isStringEmpty(productAttr3)
								&& StringUtil.isStringEmpty(fourthSelectedId)
								&& StringUtil.isStringEmpty(fifthSelectedId))
						{
							OrderProductSpecificationEntity entity = new OrderProductSpecificationEntity(data.getStringExtra("ProductSpecification"));
							specificationEntity = entity;
						} else
						{
							OrderProductSpecificationEntity entity = new OrderProductSpecificationEntity(
									productSpecification, firstSelectedId,specificationName1, productAttr2,specificationName2,
									productAttr3,specificationName3, fourthSelectedId,specificationName4,
									fifthSelectedId,specificationName5);
							specificationEntity = entity;
						}
						specDropDown.setText(specificationEntity.toString());
					}else if(requestCode == 4 && resultCode == 1)
					{
						String propertyName = data.getStringExtra("Name");
						fifthSelectedId = data.getStringExtra("SelectedId");
						customProperty3View.setText(propertyName,true);
						customProperty3View.setFocusable(true);
						customProperty3View.setFocusableInTouchMode(true);
						customProperty3View.requestFocus();
						customProperty3View.requestFocusFromTouch();
					}else if (requestCode == INTENT_TO_INPUT_BARCODE && resultCode == 1) {

						// The barcode screen returns the whole unit array with barcodes; an empty
						// string leaves unitJSONArray as it was.
						if(data.hasExtra("UnitJSONArray"))
						{
							try {
								String s = data.getStringExtra("UnitJSONArray");
								if(StringUtil.isStringNotEmpty(s))
									unitJSONArray = new JSONArray(s);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						barcodeMenu.setFocusable(true);
						barcodeMenu.setFocusableInTouchMode(true);
						barcodeMenu.requestFocus();
						barcodeMenu.requestFocusFromTouch();
					}else if(requestCode == INTENT_TO_SELECT_WAREHOUSE )
					{
						// Warehouse rows with serials replace snWarehouseArray and the
						// initial-stock rows are rebuilt from them; focus returns to the serial
						// entry whatever the result.
						if(resultCode == 1) 
						{
							try {
								String snWarehouseListStr = data.getStringExtra("SNWarehouseList");	
								snWarehouseArray = new JSONArray(snWarehouseListStr);		
								
								buildInitStockArrayWithCount();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						MenuView snMenu = (MenuView) findViewById(R.id.sn_manage);
						snMenu.setFocusable(true);
						snMenu.setFocusableInTouchMode(true);
						snMenu.requestFocus();
						snMenu.requestFocusFromTouch();
					}else if(requestCode == STOCKWARN_REQUEST_CODE && resultCode == 1){
						try {
							// A missing IsAllStockWarnSame counts as true.
							allStockWarnSame = data.getBooleanExtra("IsAllStockWarnSame", true);
							String stockWarnStr = data.getStringExtra("WarehouseStockWarnArray");
							warehouseStockWarnArray = new JSONArray(stockWarnStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(requestCode == INTENT_TO_INPUT_INIT_VALUE )
					{
						if (resultCode == 1)
						{
							try {
								// Marks that initial stock was entered, which changes the mismatch
								// message in validateInput.
								isInitStockEntered = true;
								String warehouseInitStockStr = data.getStringExtra("WarehouseInitStockArray");		
								warehouseInitStockArray = new JSONArray(warehouseInitStockStr);					
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						initStockMenu.setFocusable(true);
						initStockMenu.setFocusableInTouchMode(true);
						initStockMenu.requestFocus();
						initStockMenu.requestFocusFromTouch();
					}else if(requestCode == 900 && resultCode == 1){
						// Request 900 returns one warehouse's serial list.
						String jsonList = data.getStringExtra("SnList");
						try {
							
							JSONArray sn=new JSONArray(jsonList);
							// ProductCount and SNCount are both set to the counted serials, in the
							// row that snWarehouseIndex selects.
							int count = countAvailableSerials(sn) ;
							
							snWarehouseArray.getJSONObject(snWarehouseIndex).put("ProductCount",count);
							snWarehouseArray.getJSONObject(snWarehouseIndex).put("SnList", sn);
							snWarehouseArray.getJSONObject(snWarehouseIndex).put("SNCount", count);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The base class sees only results that carried data and were not NONE.
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	/**
	 * Builds a product code from a name's pinyin initials. With billNo set, its _FL_ segment is
	 * replaced: billNo "P_FL_01" and initials "XY" give "P_XY_01". Otherwise productCode is used
	 * when it has at least two underscores, the first not at index 0: "P_AB_01" gives "P_XY_01",
	 * and "P_AB_01_9" also gives "P_XY_01", since only parts 0 and 2 are kept. Any other
	 * productCode is returned unchanged.
	 */
	private String buildFirstPinYinName(String name){
		String newname = "";
		newname = PinYin.getFirstPinYin(name);
		if(StringUtil.isStringNotEmpty(billNo)){				
			newname = billNo.replace("_FL_", "_" + newname + "_");
		}else {	
			// When billNo is empty, productCode must be non-null here.
			if(productCode.indexOf("_")>0 && productCode.indexOf("_") != productCode.lastIndexOf("_"))
			{
				String[] arr = productCode.split("_");
				newname = arr[0] + "_" + newname + "_" + arr[2];
			}else {
				newname = productCode;
			}
		}
		return newname;
	}
	
	/**
	 * Decodes the whole image behind the URI; returns null when the URI cannot be opened or the
	 * data is not an image, and closes the stream either way.
	 */
	private Bitmap loadBitmapFromUri(Uri uri){
    	Bitmap bitmap = null;
    	try {
    		ContentResolver cr = this.getContentResolver();
    		//获取原图片
			InputStream in = cr.openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return bitmap;
    }
	
	/**
	 * Counts serial entries from the start of the list up to the first one with IsDel 1 or
	 * SerialState 1, which ends the count. For [plain, plain, IsDel 1, plain] it returns 2; an
	 * unreadable entry is skipped without counting, and null or empty gives 0.
	 */
	private int countAvailableSerials(JSONArray sn)
	{
		int count = 0 ;
		if(sn!=null && sn.length()!=0)
		{
			int length =sn.length();
			for (int i = 0; i < length; i++)
			{
				try {
					JSONObject snobj = sn.getJSONObject(i);
					if(snobj.has("IsDel") &&snobj.getInt("IsDel")==1)
					{
						return count;
					}
					if(snobj.has("SerialState") && snobj.getInt("SerialState")==1)
					{
						return count ;
					}
					count++; 
				} catch (JSONException e) {
					e.printStackTrace();
				}
								
			}
		}
		return count;
	}
	
	/**
	 * Shows each price row only with its own permission (sale, wholesale, purchase, lowest) and
	 * hides divider lines that would have nothing after them.
	 */
	private void applyPricePermissions(){
		if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
		{
			findViewById(R.id.sale_price_ll).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.sale_price_ll).setVisibility(View.GONE);
		}
		if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
		{
			findViewById(R.id.pf_price_ll).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.pf_price_ll).setVisibility(View.GONE);
		}
		if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
		{
			findViewById(R.id.cost_price_ll).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.cost_price_ll).setVisibility(View.GONE);
			findViewById(R.id.all_price_line).setVisibility(View.GONE);
		}
		if(BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
		{
			findViewById(R.id.low_sale_price).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.low_sale_price).setVisibility(View.GONE);
		}
		
		// The sale group goes when neither sale, wholesale nor lowest price may be seen; the
		// purchase price alone does not keep it.
		if(!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) 
					&& !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) 
							&& !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.sale_price_group_ll).setVisibility(View.GONE);
			}
		}
		
		// With sale price but neither wholesale nor lowest price the line under sale price goes;
		// likewise the wholesale line goes when no lowest price follows it.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) 
			&& !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.sale_price_line).setVisibility(View.GONE);
			}
		}
		
		if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.pf_price_line).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Writes productBitmap as JPEG quality 70 into the photo cache directory, named by the MD5 of
	 * the URL plus its extension, replacing an older file of that name. Returns false on the I/O
	 * errors caught below; productBitmap must be set first.
	 */
	private boolean saveProductPhotoToCache(String productPhoto){
		String photoNameMd5 = "";
		try {
			photoNameMd5 = MD5.md5(productPhoto) + productPhoto.substring(productPhoto.lastIndexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String cachePicPath = getProductPhotoCachePath();
		File dir = new File(cachePicPath); 
		try {
			if(!dir.exists()){
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		File cachePicFile = new File(getProductPhotoCachePath()+photoNameMd5); 
		if(cachePicFile.exists())
			cachePicFile.delete();//删除原有的文件
		
		//缓存下使用的图片
		try {
			
			boolean isSuccess = cachePicFile.createNewFile();
			if(isSuccess)//创建文件成功
			{
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(cachePicFile);	                    
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				productBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);															
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Row index into snWarehouseArray used when a serial list returns from request 900.
	 */
	









	private View contentPadView;








    //五价管理用的各单位UnitEntity

	/**
	 * 通过activity传递的intent来进行处理
	 * @param data
     */
    private void applyUnitResult(Intent data){
        // Builds a new unit array from the picker's answer. An existing row at the same index is
        // reused, so its prices and barcode survive; otherwise a fresh row is made. Empty vice ids
        // are skipped, so the array stays compact: main plus vice 2 gives two rows, and vice 2
        // reuses the old row at index 2 but lands at index 1.
        JSONArray array = new JSONArray();
        if(isMultiUnit){
            mainUnitId = data.getStringExtra("MainUnitId");
            // The decimal flag follows the main unit.
            isDecimal = data.getIntExtra("IsDecimal",1);
            unitName = data.getStringExtra("MainUnitName");
            if(StringUtil.isStringNotEmpty(mainUnitId)){
                try {
                    // An empty unit array gives a fresh main row without IsMainUnit;
                    // fillUnitDefaults adds the flag before saving.
                    if(unitJSONArray.length()>0){
                        unitJSONArray.getJSONObject(0).put("IsMainUnit", true);
                        unitJSONArray.getJSONObject(0).put("UnitId", mainUnitId);
                        unitJSONArray.getJSONObject(0).put("UnitRatio", 1);
                        unitJSONArray.getJSONObject(0).put("UnitName", unitName);
                        array.put(unitJSONArray.getJSONObject(0));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("UnitId", mainUnitId);
                        object.put("UnitRatio", 1);
                        object.put("UnitName", unitName);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            viceUnitId1 = data.getStringExtra("Vice1UnitId");
            // The ratio is 0 when the picker sends none.
            viceUnitRatio1 = data.getDoubleExtra("Time1",0);
            viceUnitName1 = data.getStringExtra("ViceUnitName1");
            if(StringUtil.isStringNotEmpty(viceUnitId1)){
                try {
                    if(unitJSONArray.length()>1){
                        unitJSONArray.getJSONObject(1).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(1).put("UnitId", viceUnitId1);
                        unitJSONArray.getJSONObject(1).put("UnitRatio", viceUnitRatio1);
                        unitJSONArray.getJSONObject(1).put("UnitName", viceUnitName1);
                        array.put(unitJSONArray.getJSONObject(1));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", viceUnitId1);
                        object.put("UnitRatio", viceUnitRatio1);
                        object.put("UnitName", viceUnitName1);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            viceUnitId2 = data.getStringExtra("Vice2UnitId");
            viceUnitRatio2 = data.getDoubleExtra("Time2",0);
            viceUnitName2 = data.getStringExtra("ViceUnitName2");
            if(StringUtil.isStringNotEmpty(viceUnitId2)){
                try {
                    if(unitJSONArray.length()>2){
                        unitJSONArray.getJSONObject(2).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(2).put("UnitId", viceUnitId2);
                        unitJSONArray.getJSONObject(2).put("UnitRatio", viceUnitRatio2);
                        unitJSONArray.getJSONObject(2).put("UnitName", viceUnitName2);
                        array.put(unitJSONArray.getJSONObject(2));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", viceUnitId2);
                        object.put("UnitRatio", viceUnitRatio2);
                        object.put("UnitName", viceUnitName2);
                        array.put(object);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            viceUnitId3 = data.getStringExtra("Vice3UnitId");
            viceUnitRatio3 = data.getDoubleExtra("Time3",0);
            viceUnitName3 = data.getStringExtra("ViceUnitName3");
            if(StringUtil.isStringNotEmpty(viceUnitId3)){
                try {
                    if(unitJSONArray.length()>3){
                        unitJSONArray.getJSONObject(3).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(3).put("UnitId", viceUnitId3);
                        unitJSONArray.getJSONObject(3).put("UnitRatio", viceUnitRatio3);
                        unitJSONArray.getJSONObject(3).put("UnitName", viceUnitName3);
                        array.put(unitJSONArray.getJSONObject(3));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", viceUnitId3);
                        object.put("UnitRatio", viceUnitRatio3);
                        object.put("UnitName", viceUnitName3);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            unitName = data.getStringExtra("MainUnitName");
            viceUnitName1 = data.getStringExtra("ViceUnitName1");
            viceUnitName2 = data.getStringExtra("ViceUnitName2");
            viceUnitName3 = data.getStringExtra("ViceUnitName3");
            unitDropDown.setText(unitName
                    +(StringUtil.isStringEmpty(viceUnitName1)?"":","+viceUnitName1)
                    +(StringUtil.isStringEmpty(viceUnitName2)?"":","+viceUnitName2)
                    +(StringUtil.isStringEmpty(viceUnitName3)?"":","+viceUnitName3),true);
            // With vice units the single-unit price and barcode fields hide, and barcodes are
            // managed per unit instead.
            notMultiUnitPriceLayout.setVisibility(View.GONE);
            barcodeLayout.setVisibility(View.GONE);
            multiUnitBarCodeLayout.setVisibility(View.VISIBLE);
            // The price entry appears when any price may be seen or client rank prices are on.
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||
                    BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)||
                    BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)||UserLoginInfo.getInstances().isOpenClientRankPrice()){
                managePriceLayout.setVisibility(View.VISIBLE);
            }else{
                managePriceLayout.setVisibility(View.GONE);
            }

        }else{
            // A single unit keeps only row 0, again reusing its prices and barcode.
            mainUnitId = data.getStringExtra("MainUnitId");
            isDecimal = data.getIntExtra(UnitListAdapter.PARAM_IsDecimal,1);
            unitName = data.getStringExtra("MainUnitName");
            unitDropDown.setText(unitName,true);
            notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
            if(UserLoginInfo.getInstances().isOpenClientRankPrice()){
                managePriceLayout.setVisibility(View.VISIBLE);
                notMultiUnitPriceLayout.setVisibility(View.GONE);

            }
            multiUnitBarCodeLayout.setVisibility(View.GONE);
            try {
                if(unitJSONArray.length()>0){
                    unitJSONArray.getJSONObject(0).put("IsMainUnit", true);
                    unitJSONArray.getJSONObject(0).put("UnitId", mainUnitId);
                    unitJSONArray.getJSONObject(0).put("UnitRatio", 1);
                    unitJSONArray.getJSONObject(0).put("UnitName", unitName);
                    array.put(unitJSONArray.getJSONObject(0));
                }else{
                    JSONObject object = new JSONObject();
                    object.put("UnitId", mainUnitId);
                    object.put("UnitRatio", 1);
                    object.put("IsMainUnit", true);
                    object.put("UnitName", unitName);
                    array.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The array is swapped in only now, so rows of removed vice units drop out.
        unitJSONArray = array;
        LogUtil.d("1234569797", ""+unitJSONArray);
    }


	/**
	 * Shows the loaded unit rows on the detail page. More than one row means multi-unit: main from
	 * row 0, vices from rows 1 to 3, and the per-unit price and barcode entries. One row shows its
	 * barcode and four prices read-only and hides the scan button.
	 */
	private void applyUnitJsonData() {
		try {
			((LinearLayout) findViewById(R.id.barcode_top)).setVisibility(View.GONE);
			if (unitJSONArray != null && unitJSONArray.length() > 1) {
				int length=unitJSONArray.length();
				// No break, so the last entry flagged as main decides isDecimal.
				for(int i=0;i<length;i++){
					// Loaded rows flag the main unit as an int.
					int curUnit=unitJSONArray.getJSONObject(i).getInt("IsMainUnit");
					if(1==curUnit){
						isDecimal=unitJSONArray.getJSONObject(i).getInt(UnitListAdapter.PARAM_IsDecimal);
					}
				}
				isMultiUnit = true;
				// Rows 0 and 1 must exist here; rows 2 and 3 are read only when present, and vice
				// fields for missing rows keep earlier values.
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				viceUnitId1 = unitJSONArray.getJSONObject(1).getString("UnitId");
				viceUnitRatio1 = unitJSONArray.getJSONObject(1).getDouble("UnitRatio");
				viceUnitName1 = unitJSONArray.getJSONObject(1).getString("UnitName");
				if(unitJSONArray.length()>2){
					viceUnitId2 = unitJSONArray.getJSONObject(2).getString("UnitId");
					viceUnitRatio2 = unitJSONArray.getJSONObject(2).getDouble("UnitRatio");
					viceUnitName2 = unitJSONArray.getJSONObject(2).getString("UnitName");
				}
				if(unitJSONArray.length()>3){
					viceUnitId3 = unitJSONArray.getJSONObject(3).getString("UnitId");
					viceUnitRatio3 = unitJSONArray.getJSONObject(3).getDouble("UnitRatio");
					viceUnitName3 = unitJSONArray.getJSONObject(3).getString("UnitName");
				}
				// Detail mode shows the names with an arrow, so the units can still be opened
				// read-only.
				if(subclassType.equals("ViewMerchandiseDetail")){
					unitDropDown.setTextShowArrow(unitName
							+(StringUtil.isStringEmpty(viceUnitName1)?"":","+viceUnitName1)
							+(StringUtil.isStringEmpty(viceUnitName2)?"":","+viceUnitName2)
							+(StringUtil.isStringEmpty(viceUnitName3)?"":","+viceUnitName3));
				}else{
					unitDropDown.setText(unitName
							+(StringUtil.isStringEmpty(viceUnitName1)?"":","+viceUnitName1)
							+(StringUtil.isStringEmpty(viceUnitName2)?"":","+viceUnitName2)
							+(StringUtil.isStringEmpty(viceUnitName3)?"":","+viceUnitName3),false);
				}
				notMultiUnitPriceLayout.setVisibility(View.GONE);
				barcodeLayout.setVisibility(View.GONE);
				multiUnitBarCodeLayout.setVisibility(View.VISIBLE);
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||
						BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)||
						BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)||UserLoginInfo.getInstances().isOpenClientRankPrice()){
					managePriceLayout.setVisibility(View.VISIBLE);
				}else{
					managePriceLayout.setVisibility(View.GONE);
				}
			} else {
				// One row means a single unit: the dropdown is not clickable and its values are
				// shown read-only.
				isMultiUnit = false;
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				unitDropDown.setText(unitName,false);
				unitDropDown.setClickable(false);
				if(!UserLoginInfo.getInstances().isOpenClientRankPrice()){
					notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
					managePriceLayout.setVisibility(View.GONE);
				}
				barcodeLayout.setVisibility(View.GONE);
				TextView bar_code_lable = (TextView)findViewById(R.id.bar_code_lable);
				TextView multi_property = (TextView)findViewById(R.id.multi_property);
				TextView stop_btn = (TextView)findViewById(R.id.stop);

				noMultiBarcodeEdit = (FormEditText)findViewById(R.id.barcode_nomulti);
				noMultiBarcodeEdit.setText(unitJSONArray.getJSONObject(0).getString("BarCode"));
				noMultiBarcodeEdit.setState(false, false);
				noMultiBarcodeEdit.setVisibility(View.VISIBLE);

				barCodeEdit.setText(StringUtil.replaceNullStr(unitJSONArray.length() == 0?"":unitJSONArray.getJSONObject(0).getString("BarCode")));
				barCodeEdit.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

				FormEditText sale_price = (FormEditText)findViewById(R.id.sale_price);
				sale_price.setGravity(Gravity.RIGHT);
				sale_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0?"":unitJSONArray.getJSONObject(0).getString("SalePrice"),MoneyDecimalDigits));
				sale_price.setState(false,false);

				FormEditText pf_price = (FormEditText)findViewById(R.id.pf_price);
				pf_price.setGravity(Gravity.RIGHT);
				pf_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0?"":unitJSONArray.getJSONObject(0).getString("PFPrice"),MoneyDecimalDigits));
				pf_price.setState(false,false);

				FormEditText low_sale_price = (FormEditText)findViewById(R.id.low_sale_price);
				low_sale_price.setGravity(Gravity.RIGHT);
				low_sale_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0?"":unitJSONArray.getJSONObject(0).getString("LowerPrice"),MoneyDecimalDigits));
				low_sale_price.setState(false,false);

				FormEditText cost_price = (FormEditText)findViewById(R.id.cost_price);
				cost_price.setGravity(Gravity.RIGHT);
				cost_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0?"":unitJSONArray.getJSONObject(0).getString("BuyPrice"),MoneyDecimalDigits));
				cost_price.setState(false,false);

				barCodeEdit.setEnabled(false);
				if(!UserLoginInfo.getInstances().isOpenClientRankPrice()){
					multiUnitBarCodeLayout.setVisibility(View.GONE);
				}
				findViewById(R.id.bar_code_btn).setVisibility(View.GONE);
				// isDecimal comes from the single row's flag.
				isDecimal = unitJSONArray.getJSONObject(0).getInt(UnitListAdapter.PARAM_IsDecimal);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back first closes the photo pad if it is showing; otherwise it closes detail mode directly
	 * or asks before leaving with unsaved input. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// isPhotoPadShown tracks whether the photo pad is showing. It is cleared here and by
			// the pad's cancel button.
			if(isPhotoPadShown)
			{
				contentPad.hidden();
				isPhotoPadShown = false;
			}
			else if(subclassType.equals("ViewMerchandiseDetail"))
			{
				finish();
			}else{
				confirm("当前数据尚未保存，确认返回吗？","确认","取消",new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						finish();
					}
				},new DialogInterface.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						dialog.dismiss();
					}
				});
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds the photo pad (gallery, camera, clear when a photo exists, cancel) and adds it as a
	 * panel window through WindowManager on the UI thread, anchored at the bottom. The window is
	 * not focusable, so the back key still reaches onKeyDown, which hides the pad.
	 */
	public void showContextPad() {
		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						contentPad.hidden();
						// Gallery picks come back as PHOTOZOOM and go on to cropping.
						Intent in = new Intent(Intent.ACTION_PICK, null);
						in.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(in, PHOTOZOOM);
					}
				}, R.color.white);

		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						contentPad.hidden();
						// The camera writes temp.jpg, the path the PHOTOHRAPH branch reads.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"/temp.jpg")));
						startActivityForResult(intent, PHOTOHRAPH);
					}
				}, R.color.white);


		if(StringUtil.isStringNotEmpty(imagePath)){
			contentPad.addButton("清除该图片", R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							contentPad.hidden();
							// Clearing only empties imagePath, so the save sends no photo.
							imagePath = "";
							photoImageView.setImageResource(R.drawable.default_upload_photo);
						}
					}, R.color.white);
		}

		contentPad.addButton("取消", R.drawable.btn_cancel,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						contentPad.hidden();
						isPhotoPadShown = false;
					}
				}, R.color.text_color_two);

		// setup builds the pad's view, which the runnable below adds to the window manager.
		contentPadView = contentPad.setup();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				wmParams.gravity = Gravity.BOTTOM;
				wmParams.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
				// Background alpha 140 of 255 dims the screen behind the pad.
				contentPadView.findViewById(R.id.contentpdpanel)
						.getBackground().setAlpha(140);

				wm.addView(contentPadView, wmParams);

				hasChanged = true;
			}

		});
		isPhotoPadShown = true;
		contentPad.setOutsideTouchEnable(true);
	}

	/**
	 * 打开五价管理
	 */
	private void openPriceEditor() {
		// Client rank prices with product type 0 use the five-price editor fed by UnitEntity
		// objects; otherwise the price screen gets unit names and ratios. Both answer with request
		// code 1000, and detail mode opens them read-only.
		if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()){
            //设置传递进UnitEntity的值
            baseUnitEntity.setUnitId(mainUnitId);
            baseUnitEntity.setUnitName(unitName);

            secondUnitEntity.setUnitName(viceUnitName1);
            secondUnitEntity.setUnitId(viceUnitId1);
            secondUnitEntity.setUnitRatio(viceUnitRatio1);

            thirdUnitEntity.setUnitName(viceUnitName2);
            thirdUnitEntity.setUnitId(viceUnitId2);
            thirdUnitEntity.setUnitRatio(viceUnitRatio2);

            fourthUnitEntity.setUnitName(viceUnitName3);
            fourthUnitEntity.setUnitId(viceUnitId3);
            fourthUnitEntity.setUnitRatio(viceUnitRatio3);
            // Ids, names and ratios come from the fields first; fillUnitInfo then overwrites them
            // from unitJSONArray and adds the prices whenever rows exist.
            fillUnitInfo();
			if(subclassType.equals("ViewMerchandiseDetail")){
				OrderProductPriceActivity.launchActivityForDetail(MerchandiseSaveActivity.this,isMultiUnit,baseUnitEntity,secondUnitEntity,thirdUnitEntity,fourthUnitEntity);
			}else{
				OrderProductPriceActivity.launchActivityForEdit(MerchandiseSaveActivity.this, 1000,isMultiUnit,baseUnitEntity,secondUnitEntity,thirdUnitEntity,fourthUnitEntity);
			}
		}else{
			// Vice names and ratios go along only for units that exist; the screen reads them by
			// slot number.
			Intent intent = new Intent();
			intent.setAction(WiseActions.PriceManage_Action);
			intent.putExtra("MainUnitName", unitName);
			if(subclassType.equals("ViewMerchandiseDetail")){
				intent.putExtra("ShowDetail", true);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName1)){
				intent.putExtra("ViceUnitName1",viceUnitName1);
				LogUtil.d("123444444444", viceUnitRatio1+"123");
				intent.putExtra("ViceUnitTime1", viceUnitRatio1);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName2)){
				intent.putExtra("ViceUnitName2",viceUnitName2);
				intent.putExtra("ViceUnitTime2", viceUnitRatio2);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName3)){
				intent.putExtra("ViceUnitName3",viceUnitName3);
				intent.putExtra("ViceUnitTime3", viceUnitRatio3);
			}
			startActivityForResult(intent, 1000);
		}
	}


	JSONArray jsonArray;
	private View contentView;
	AsyncImageLoader asyncImageLoader;
	private boolean statusFlag;







	/**
	 * Copies id, name and seven prices of rows 0 to 3 into the four unit entities. A missing key
	 * stops the copy at that point; rows the array lacks leave their entity unchanged, and an
	 * empty array changes nothing.
	 */
	private void fillUnitInfo(){
		if(unitJSONArray.length()>0){
			try
			{
				baseUnitEntity.setUnitId(unitJSONArray.getJSONObject(0).getString("UnitId"));
				baseUnitEntity.setUnitName(unitJSONArray.getJSONObject(0).getString("UnitName"));
				baseUnitEntity.setLSPrice(unitJSONArray.getJSONObject(0).getString("SalePrice"));
				baseUnitEntity.setPFPrice(unitJSONArray.getJSONObject(0).getString("PFPrice"));
				baseUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(0).getString("ClientPFPrice1"));
				baseUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(0).getString("ClientPFPrice2"));
				baseUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(0).getString("ClientPFPrice3"));
				baseUnitEntity.setZDPrice(unitJSONArray.getJSONObject(0).getString("LowerPrice"));
				baseUnitEntity.setCKPrice(unitJSONArray.getJSONObject(0).getString("BuyPrice"));
				
				if(unitJSONArray.length()>1){
					secondUnitEntity.setUnitId(unitJSONArray.getJSONObject(1).getString("UnitId"));
					secondUnitEntity.setUnitName(unitJSONArray.getJSONObject(1).getString("UnitName"));
					secondUnitEntity.setLSPrice(unitJSONArray.getJSONObject(1).getString("SalePrice"));
					secondUnitEntity.setPFPrice(unitJSONArray.getJSONObject(1).getString("PFPrice"));
					secondUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(1).getString("ClientPFPrice1"));
					secondUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(1).getString("ClientPFPrice2"));
					secondUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(1).getString("ClientPFPrice3"));
					secondUnitEntity.setZDPrice(unitJSONArray.getJSONObject(1).getString("LowerPrice"));
					secondUnitEntity.setCKPrice(unitJSONArray.getJSONObject(1).getString("BuyPrice"));
					
					if(unitJSONArray.length()>2){
						thirdUnitEntity.setUnitId(unitJSONArray.getJSONObject(2).getString("UnitId"));
						thirdUnitEntity.setUnitName(unitJSONArray.getJSONObject(2).getString("UnitName"));
						thirdUnitEntity.setLSPrice(unitJSONArray.getJSONObject(2).getString("SalePrice"));
						thirdUnitEntity.setPFPrice(unitJSONArray.getJSONObject(2).getString("PFPrice"));
						thirdUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(2).getString("ClientPFPrice1"));
						thirdUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(2).getString("ClientPFPrice2"));
						thirdUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(2).getString("ClientPFPrice3"));
						thirdUnitEntity.setZDPrice(unitJSONArray.getJSONObject(2).getString("LowerPrice"));
						thirdUnitEntity.setCKPrice(unitJSONArray.getJSONObject(2).getString("BuyPrice"));
						if(unitJSONArray.length()>3){
							fourthUnitEntity.setUnitId(unitJSONArray.getJSONObject(3).getString("UnitId"));
							fourthUnitEntity.setUnitName(unitJSONArray.getJSONObject(3).getString("UnitName"));
							fourthUnitEntity.setLSPrice(unitJSONArray.getJSONObject(3).getString("SalePrice"));
							fourthUnitEntity.setPFPrice(unitJSONArray.getJSONObject(3).getString("PFPrice"));
							fourthUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(3).getString("ClientPFPrice1"));
							fourthUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(3).getString("ClientPFPrice2"));
							fourthUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(3).getString("ClientPFPrice3"));
							fourthUnitEntity.setZDPrice(unitJSONArray.getJSONObject(3).getString("LowerPrice"));
							fourthUnitEntity.setCKPrice(unitJSONArray.getJSONObject(3).getString("BuyPrice"));
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the barcode screen with the unit names, the current unit rows and the product id when
	 * known; its answer replaces unitJSONArray under INTENT_TO_INPUT_BARCODE.
	 */
	private void startBarCodeSave()
	{
		Intent intent = new Intent();
		intent.setAction(WiseActions.BarCodeSave_Action);
		intent.putExtra("tiaoCode", barCode);
		intent.putExtra("MainUnitName", unitName);
		if(StringUtil.isStringNotEmpty(viceUnitName1)){
			intent.putExtra("ViceUnitName1", viceUnitName1);
		}
		if(StringUtil.isStringNotEmpty(viceUnitName2)){
			intent.putExtra("ViceUnitName2", viceUnitName2);
		}
		if(StringUtil.isStringNotEmpty(viceUnitName3)){
			intent.putExtra("ViceUnitName3", viceUnitName3);
		}
		if(subclassType.equals("ViewMerchandiseDetail"))
			intent.putExtra("ShowDetail", true);

		if(unitJSONArray != null)
			intent.putExtra("UnitJSONArray", unitJSONArray.toString());

		if(StringUtil.isStringNotEmpty(productId))
			intent.putExtra("ProductId", productId);

		startActivityForResult(intent, INTENT_TO_INPUT_BARCODE);
	}

	/**
	 * True as soon as one row has ProductCount below 0; unreadable rows are skipped and null gives
	 * false.
	 */
	private boolean hasNegativeStock(JSONArray branchArray){
		if(branchArray != null){
			for(int i=0; i<branchArray.length(); i++){
				try {
					JSONObject branch = branchArray.getJSONObject(i);
					if(branch.getDouble("ProductCount") < 0){
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Stores the property names, shows one dropdown per name with its label and a picker, then
	 * opens or closes the section from the saved preference. No names closes the section and shows
	 * the off icon.
	 */
	public void initPropertyNameList(JSONArray propertyNameArray) throws JSONException {
		MerchandiseSaveActivity.propertyNameArray = propertyNameArray;
		if(MerchandiseSaveActivity.propertyNameArray != null && MerchandiseSaveActivity.propertyNameArray.length() != 0){
			multiPropertyIcon.setImageResource(R.drawable.able);
			for(int i=0; i<MerchandiseSaveActivity.propertyNameArray.length(); i++){
				final int position = i;
				final JSONObject property = MerchandiseSaveActivity.propertyNameArray.getJSONObject(i);
				// dropDownViews holds the five views in order, so positions 0 to 4 map onto them.
				DropDownView dropDownView = this.dropDownViews.get(i);
				dropDownView.setVisibility(View.VISIBLE);
				dropDownView.setLabel(property.getString("ColumnShowName"));
				dropDownView.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						try {
							String columnName = property.getString("ColumnName");
							String columnShowName = property.getString("ColumnShowName");

							Intent intent = new Intent();
							intent.setAction(WiseActions.CommonSelect_Action);
							intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
							intent.putExtra("ColumnName", columnName);
							intent.putExtra("ColumnShowName", columnShowName);

							// the position doubles as the request code of the selection screen
							switch (position)
							{
								case 0:
									intent.putExtra("SelectedId", firstSelectedId);
									intent.putExtra("Name", property1View.getText());
									break;
								case 1:
									intent.putExtra("SelectedId", productAttr2);
									intent.putExtra("Name", property2View.getText());
									break;
								case 2:
									intent.putExtra("SelectedId", productAttr3);
									intent.putExtra("Name", customProperty1View.getText());
									break;
								case 3:
									intent.putExtra("SelectedId", fourthSelectedId);
									intent.putExtra("Name", customProperty2View.getText());
									break;
								case 4:
									intent.putExtra("SelectedId", fifthSelectedId);
									intent.putExtra("Name", customProperty3View.getText());
									break;
							}
							// The request code is the position, so onActivityResult can tell which
							// property answered.
							startActivityForResult(intent, position);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			SharedPreferences sharedPreferences = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
			// The open state defaults to false for a user and account set that never chose.
			boolean isOpen = sharedPreferences.getBoolean(PARAM_IsOpenProperty + propertyKeySuffix, false);
			if(isOpen){
				isPropertyOpen = true;
				multiPropertyIcon.setImageResource(R.drawable.able);
			}
			else {
				isPropertyOpen = false;
				multiPropertyIcon.setImageResource(R.drawable.unable);
				propertyLayout.setVisibility(View.GONE);
			}
		}
		else {
			multiPropertyIcon.setImageResource(R.drawable.unable);
			propertyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Refuses serials, with an alert, for multi-unit, decimal units or any negative warehouse
	 * stock, tested in that order. A null array skips the stock test, so the add page tests only
	 * the units; an empty array passes.
	 */
	private boolean canEnableSerialNo(JSONArray branchArray){
		boolean canEnable = false;
		if(isMultiUnit){
			alert("当开启多单位时，不能开启序列号");
		}
		else if(isDecimal == 1){
			alert("当单位允许小数时，不能开启序列号");
		}
		else if(branchArray != null){
			// 检查是否有负库存
			if(hasNegativeStock(branchArray)){
				alert("当前商品有负库存，不能开启序列号");
			}
			else{
				canEnable = true;
			}
		}
		else{
			canEnable = true;
		}
		return canEnable;
	}

	/**
	 * Asks for the product's serials per warehouse; the reply fills snWarehouseArray. The branch
	 * id is empty for product type 1 when the user belongs to the system branch, else it is the
	 * user's branch.
	 */
	private void loadProductSnDetail(){

		try {
			String branchId = "";
			if(1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch()){
				branchId = "";
			}else{
				branchId = UserLoginInfo.getInstances().getBranchId();
			}
			saleAndStorageBusiness.detailProductSn(productId, branchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}




	/**
	 * 商品是否被单据引用
	 */

	/**
	 * 序列号管理状态(0:关闭 1:开启)
	 */








	/**
	 * 保存系统默认商品分类并设置到输入框中
	 */
	private void applyDefaultClass(JSONObject jsonObject) {
		// Takes the first default class from the defaults reply, stores it and rebuilds the
		// product code from its name; a missing or empty list leaves the class as it was.
		try{
			if(jsonObject.has("DefaulstProductClassList")){
				JSONArray jsonArray = jsonObject.getJSONArray("DefaulstProductClassList");
				if(jsonArray.length()>0){
					classId = jsonArray.getJSONObject(0).getString("ClassId");
					className = jsonArray.getJSONObject(0).getString("ClassName");
					productCodeView.setText(buildFirstPinYinName(className));
					this.classDropDown.setText(className, true);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches every reply by action name. A successful reply updates fields and views; a failed
	 * one clears isSaving and shows the server message, with a special offer for network failures
	 * during save. JSON errors are only logged, so a reply missing a key leaves the form partly
	 * updated.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {

			if(data instanceof BusinessData){
				BusinessData busiData = (BusinessData)data;

				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("ACT_SaleAndStorage_DetailProductSnList".equals(busiData.getActionName())) {
						// This reply serves two callers: enableEditing loading existing serials,
						// and the package-member check when switching serials on. In edit mode the
						// switch turns on here when it was off and canEnableSerialNo passes.
						snWarehouseArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						if(subclassType.equals("EditMerchandise")
								&&(snManageState == 1 ||(snManageState == 0 && canEnableSerialNo(snWarehouseArray)))){
							LinearLayout snLL = (LinearLayout)findViewById(R.id.sn_manage_ll);
							MenuView snManage = (MenuView) findViewById(R.id.sn_manage);

							if(snManageState == 0){
								snManageState = 1;
								snLL.setVisibility(View.VISIBLE);
								serialNoStateIcon.setImageResource(R.drawable.able);
								((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
								snManage.setLabel("序列号管理");
								initStockMenu.setLabel("期初库存");
							}

							// The serial section stays visible only with initial-stock rights.
							if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK))
							{
								snLL.setVisibility(View.VISIBLE);
							}
							else
							{
								snLL.setVisibility(View.GONE);
							}
						}
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
						initBusiNo(busiData);
						// Default class is fetched only when not copying. Its reply
						// goes to applyDefaultClass, which overwrites classId and the product
						// code.
						if(!isCopyMode)
						{
							try{
								saleAndStorageBusiness.querySystemAllDefault(
										UserLoginInfo.getInstances().getBranchId());
							}catch (JSONException e){
								e.printStackTrace();
							}
						}
					}else if(SaleAndStorageBusiness.ACT_QueryProductByBarcode.equals(busiData.getActionName())){
						// A match fills name, unit, form, sale price and photo and shows a link
						// that undoes the auto-fill; no match changes nothing.
						JSONObject resultObj = busiData.getData().getJSONObject("Data");
						final FormEditText productNameET = (FormEditText)findViewById(R.id.product_name);
						final FormEditText productFormET = (FormEditText)findViewById(R.id.product_form);
						final FormEditText producrPriceET = (FormEditText)findViewById(R.id.sale_price);
						if(resultObj.getBoolean("IsExist")){
							isBarcodeMatched = true;
							barcodeHotFlag = "1";
							String productName = resultObj.getString("ProductName");
							unitName = resultObj.getString("UnitName");
							barcodeId = resultObj.getString("BarCodeId");
							String productForm = resultObj.getString("ProductForm");
							String salePrice = resultObj.getString("SalePrice");
							productNameET.setText(productName);
							unitDropDown.setText(unitName);
							productFormET.setText(productForm);
							producrPriceET.setText(salePrice);

							imagePath = resultObj.getString("ProductImg");
							imageLoader = new AsyncImageLoader(this,isHidePicture);
							imageLoader.loadDrawableByPicasso(photoImageView,imagePath, R.drawable.no_photo);

							final TextView baseInfoTV = ((TextView)findViewById(R.id.baseinfo));
							final TextView cleanAntoInfoTV = ((TextView)findViewById(R.id.clean_antoinfo));
							baseInfoTV.setText("已为您自动录入商品信息，您可以");
							cleanAntoInfoTV.setVisibility(View.VISIBLE);
							cleanAntoInfoTV.setOnClickListener(new View.OnClickListener() {


								@Override
								public void onClick(View v) {
									// Undoing the match clears what it filled and reports flag "0"
									// for the barcode.
									barcodeHotFlag = "0";
									isBarcodeMatched = false;
									productNameET.setText("");
									unitDropDown.setText("");
									productFormET.setText("");
									producrPriceET.setText("");
									imagePath = "";
									photoImageView.setImageResource(R.drawable.default_upload_photo);
									unitName = "";
									baseInfoTV.setText("基本信息");
									cleanAntoInfoTV.setVisibility(View.GONE);
									if(StringUtil.isStringNotEmpty(barcodeId))
									{
										try{
											saleAndStorageBusiness.UpdateBarCodeHot(barcodeId,barcodeHotFlag);
										}catch (JSONException e){
											e.printStackTrace();
										}}
								}
							});
						}
					}else if("ACT_ifProductAsProductPackageMember".equals(busiData.getActionName())){

						// IsRelated 1 means a product package uses this product, which blocks
						// serials; otherwise serial details are loaded, and that reply switches
						// serials on.
						int IsRelated = busiData.getData().getJSONObject("Data").getInt("IsRelated");

						if(IsRelated == 1)
						{
							AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,"当前商品被商品套餐引用，不允许开启序列号",Toast.LENGTH_LONG);
						}
						else
						{
							loadProductSnDetail();
						}
					}else if("ACT_Product_QueryPropertyNameList ".equals(busiData.getActionName())){
						initPropertyNameList(busiData.getData().getJSONArray(BusinessData.PARAM_DATA));
					}else if("ACT_RemoveMerchandise".equals(busiData.getActionName())){
						// After a delete the list reloads on its current page once this screen
						// finishes.
						AndroidUtil.showToastMessage(this,busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
						BaseListActivity.reloadAtCurPage = true;
						finish();
					}else if("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
						// A product opened from global search goes straight to edit mode after its
						// details are shown.
						setDetailPage(busiData);
						//标识为从全局搜索跳转而来，商品设置为可修改状态
						if(getIntent().hasExtra("IsFromOverallSearch"))
						{
							subclassType = "EditMerchandise";
							deleteLayout.setVisibility(View.VISIBLE);
							if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE))
							{
								deleteLayout.setVisibility(View.GONE);
							}
							enableEditing();
							titleBar.setTitle("编辑商品");

							// The reply sets isReferenced, which marks whether bills reference this
							// product.
							saleAndStorageBusiness.isRefByBills(productId);
							titleBar.setBtnRightSecond(false);
							((LinearLayout)findViewById(R.id.barcode_top)).setVisibility(View.GONE);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									saveMode = 0;
									submitMerchandise();
								}
							},"保存");
							initMoreMenu();
							// The stock-spread reply fills stockDetailArray for the consistency
							// check.
							try{
								new SalesProfitBusiness(this).queryProductStockSpreadList(
										productId,"","");
							}catch (JSONException e){
								e.printStackTrace();
							}
						}
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
					{
						getSOBState(busiData);
					}else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						JSONObject jsonObject = busiData.getData().getJSONObject("Data");
						applyDefaultClass(jsonObject);
					}else if("ACT_Product_QuerySnList".equals(busiData.getActionName())){
						busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						int snCount = 0;
						// Closing serial numbers is refused while any serial number is not
						// deleted. The count walks snWarehouseArray as filled by the earlier
						// serial-number detail reply. For example, two entries whose SnList IsDel
						// values are [0, 1] and [0] give snCount 2.
						for(int i = 0;i < snWarehouseArray.length();i++){
							JSONArray snList = snWarehouseArray.getJSONObject(i).getJSONArray("SnList");
							int snListLength = snList.length();
							for(int j = 0;j < snListLength;j++){
								if(snList.getJSONObject(j).getInt("IsDel") == 0){
									snCount ++ ;
								}
							}
						}
						if(snCount > 0){
							AndroidUtil.showToastMessage(this,"商品有关联的序列号，不能关闭序列号",Toast.LENGTH_LONG);
						}else{
							// No live serial number remains, so serials switch off and the section
							// hides.
							snManageState = 0;
							final MenuView snManage = (MenuView) findViewById(R.id.sn_manage);
							final LinearLayout snLL = (LinearLayout)findViewById(R.id.sn_manage_ll);
							snLL.setVisibility(View.GONE);
							serialNoStateIcon.setImageResource(R.drawable.unable);
							((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.GONE);
							snManage.setLabel("序列号管理");
							initStockMenu.setLabel("期初库存");
						}
					}else if("ACT_getProductCountInEveryWarehouseByProductId".equals(busiData.getActionName())){


						originalStockArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);

					}else if ("ACT_SaveMerchandise".equals(busiData.getActionName())){
						// A successful save resets the barcode lookup so the next form starts
						// afresh, and reports the barcode flag when a match was involved.
						isBarCodeChanged = true;
						lastQueriedBarcode = "";
						findViewById(R.id.clean_antoinfo).setVisibility(View.GONE);
						((TextView)findViewById(R.id.baseinfo)).setText("基本信息");
						if(StringUtil.isStringNotEmpty(barcodeId))
						{
							try{
								saleAndStorageBusiness.UpdateBarCodeHot(barcodeId,barcodeHotFlag);
							}catch (JSONException e){
								e.printStackTrace();
							}}

						if(isAdd == true){
							// Adds record a usage event with the page entry time and the save
							// time.
							commonBusiness.saveBuriedPointRecord(
									1010,inPageTime,
									DateUtil.formatDateTime(new Date()),
									BusiUtil.getOperateDescByModuleId(1010));
						}
						// Cleared before the save-mode switch so that continue-add and copy modes
						// can submit again.
						isSaving = false;
						AndroidUtil.showToastMessage(this,busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);

						// Save modes: 0 returns to the list, 1 resets for another new product, 2
						// keeps the fields as a copy.
						switch(saveMode){
							case 0:
								// Mode 0 clears the static arrays and leaves; the list reloads on
								// its current page.
								BaseListActivity.isRunReloadOnce = true;
								BaseListActivity.reloadAtCurPage = true;
								warehouseArray = null;
								MerchandiseSaveActivity.unitJSONArray = null;
								snJSONArray = null;
								snWarehouseArray = null;
								snWarehouseArray = null;
								warehouseInitStockArray = null;
								warehouseStockWarnArray = null;
								isCopyMode = false;
								finish();

								break;
							case 1:
								// Mode 1 rebuilds the whole form through resetFormState, then asks
								// for a new number.
								resetFormState();
								queryBillNo();

								subclassType = "AddMerchandise";
								isAdd = true;
								titleBar.setTitle("新增商品");
								// The save button is re-bound with saveMode 0, so the next save
								// returns to the list unless the user picks another mode.
								titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										saveMode = 0;
										submitMerchandise();
									}
								},"保存");
								// The copy button is removed from the new add form.
								titleBar.setBtnRightSecond(false);
								initMoreMenu();
								isCopyMode = false;
								break;
							case 2:
								// Mode 2 keeps every field but clears identity, photo, reference
								// and stock state, so the next save adds another product. With
								// serials on, the serial and initial-stock arrays become empty
								// rather than null, so buildInitStockArray finds a row list and
								// builds nothing from serial data.
								subclassType = "AddMerchandise";
								BaseListActivity.isRunReloadOnce = true;
								BaseListActivity.reloadAtCurPage = true;
								deleteLayout.setVisibility(View.GONE);
								productId = "";
								hasPendingIo = false;
								hasEditedInitStock= false;
								isReferenced= false;
								baseInitStockArray = null;
								photoImageView.setImageResource(R.drawable.default_upload_photo);
								imagePath = "";
								if(snManageState == 1){
									warehouseInitStockArray = new JSONArray();
									snWarehouseArray = new JSONArray();
								}else{
									warehouseInitStockArray = null;
									snWarehouseArray = null;
								}
								snJSONArray = null;
								queryBillNo();

								titleBar.setBtnRightSecond(false);
								titleBar.setTitle("复制新增商品");
								titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										saveMode = 0;
										submitMerchandise();
									}
								},"保存");
								// The serial section hides unless state is 0, product type is 2 or
								// serials are on.
								if(state != 0 && 2 != BusiUtil.getProductType() && snManageState != 1){
									((LinearLayout)findViewById(R.id.sn_manage_ll)).setVisibility(View.GONE);
								}
								initMoreMenu();
								break;
						}

					} else if ("ACT_Config_Sn".equals(busiData.getActionName())) {
						// ConfigValue 0 or 1 sets isOpenSn; any other value leaves it. Detail mode
						// loads the product only now, so setDetailPage sees the right isOpenSn.
						int ConfigValue = busiData.getData().getJSONObject("Data").getInt("ConfigValue");
						if(ConfigValue == 0){
							isOpenSn = false ;
						} else if(ConfigValue == 1){
							isOpenSn = true ;
						}

						LinearLayout snRL = (LinearLayout) findViewById(R.id.serial_no_line);
						// Product type 2 never shows the serial row.
						if(isOpenSn && 2 !=BusiUtil.getProductType()){
							 snRL.setVisibility(View.VISIBLE);
							findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
						}else{
							snRL.setVisibility(View.GONE);
							findViewById(R.id.serial_tip).setVisibility(View.GONE);
						}
						if(subclassType.equals("ViewMerchandiseDetail")){
							queryDetailPage();
						}
					} else if("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())){
						// A non-empty URL is loaded with this activity as callback, and
						// isFirstImageLoad makes imageLoaded cache the bitmap.
						imagePath =	busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
						if(StringUtil.isStringNotEmpty(imagePath)){
							isFirstImageLoad = true;
							AsyncImageLoader.loadImageByPicasso(photoImageView,imagePath, R.drawable.no_photo,this);
						}else{
							photoImageView.setImageResource(R.drawable.no_photo);
						}
					} else if("ACT_isRefByBills".equals(busiData
							.getActionName())){
						isReferenced = busiData.getData().getBoolean(
								BusinessData.PARAM_DATA);
					}else if("ACT_isProductInWaitIOBill".equals(busiData.getActionName())){
						hasPendingIo = busiData.getData().getBoolean(
								BusinessData.PARAM_DATA);
					}else if(SalesProfitBusiness.ACT_QueryMerchandiseStockDetail.equals(busiData.getActionName())){
						// Stopped warehouses are dropped at once, so they never count in the
						// consistency check.
						stockDetailArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						filterStoppedStock();
					}
				}else{
					// A failed reply ends any pending save so the user can retry.
					isSaving = false;
					// In online mode, a failed save with the network-failure message offers
					// switching to compatible mode, stored per user in preferences. Other failures
					// show the server message, except failed usage-event records, which stay
					// silent.
					if(BusiUtil.getSharedPreferencesValue(MerchandiseSaveActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)
							&&!login_flag&&"ACT_SaveMerchandise".equals(busiData.getActionName())
							&&"网络连接失败，请检查网络设置!".equals(busiData.getData().getString(BusinessData.RP_Message))){
						confirm("当前为在线模式",
								"网络连接失败,请检查后重试!\n若您的网络存在问题,建议切换至兼容模式后保存至本地。",
								"切换至兼容模式",
								"关闭",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										AndroidUtil.showToastMessage(MerchandiseSaveActivity.baseContext,"已切换至兼容模式",Toast.LENGTH_LONG);
										BusiUtil.setSharedPreferencesValue(MerchandiseSaveActivity.baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey, false);
										((TitleBarView)findViewById(R.id.titleBar)).setTopView();
									}
								},
								null);
					}else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())){
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}


		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 过滤掉已停用的库存
	 */
	private void filterStoppedStock() throws JSONException {
		// Rebuilds stockDetailArray without rows whose IsStop is 1; a missing IsStop counts as 0
		// and keeps the row.
		JSONArray newJSONArray = new JSONArray();
		if(stockDetailArray != null){
			for(int i = 0; i< stockDetailArray.length(); i++){
				JSONObject obj = stockDetailArray.getJSONObject(i);
				if(BusiUtil.getValue(obj, "IsStop", 0) != 1){
					newJSONArray.put(obj);
				}
			}
			stockDetailArray = newJSONArray;
		}
	}


	private String productAttr4;


	

	/**
	 * Fills the read-only detail view from the detail reply: name, code, form, class, remark,
	 * state, properties, photo, units and initial stock, then disables every input. It also sets
	 * the fields that later edit and copy work from, such as unitJSONArray, baseInitStockArray,
	 * the property ids and snManageState. isOpenSn must already be known, which the call through
	 * the serial-config reply ensures.
	 */
	public void setDetailPage(BusinessData data) throws JSONException {
		JSONObject listJSONObject = data.getData().getJSONObject("Data");
		String productName = listJSONObject.getString("ProductName");
		productCode = listJSONObject
				.getString("ProductCode");
		String productForm = "";

		// Optional keys are read only when present; the other keys must exist, or the rest of the
		// method is skipped.
		if (listJSONObject.has("ProductWarningList")) {
			warehouseStockWarnArray = listJSONObject
					.getJSONArray("ProductWarningList");
		}
		if (listJSONObject.has("ProductForm")) {
			productForm = listJSONObject.getString("ProductForm");
		}
		classId = listJSONObject.getString("ClassId");
		if (listJSONObject.has("ClassName")) {
			className = listJSONObject.getString("ClassName");
		}
		String productNote = "";
		if (listJSONObject.has("ProductRemark")) {
			productNote = listJSONObject.getString("ProductRemark");
		}
		productState = listJSONObject.getInt("ProductState");
		snManageState = listJSONObject.getInt("SNManage");

		isSnMerchandise = snManageState == 1;

		firstSelectedId = listJSONObject.getString("Property1");
		productAttr2 = listJSONObject.getString("Property2");
		productAttr3 = listJSONObject.getString("Property3");
		productAttr4 = listJSONObject.getString("Property4");
		// Property 4's id is kept in both productAttr4 and fourthSelectedId.
		fourthSelectedId = productAttr4;
		fifthSelectedId = listJSONObject.getString("Property5");
		String productAttr1Value = listJSONObject.getString("PropertyText1");
		String productAttr2Value = listJSONObject.getString("PropertyText2");
		String productAttr3Value = listJSONObject.getString("PropertyText3");
		String productAttr4Value = listJSONObject.getString("PropertyText4");
		String productAttr5Value = listJSONObject.getString("PropertyText5");
		// Without property ids the specification holds only the form text.
		if(StringUtil.isStringEmpty(firstSelectedId) && StringUtil.isStringEmpty(productAttr2) && StringUtil.isStringEmpty(productAttr3) && StringUtil.isStringEmpty(productAttr4) && StringUtil.isStringEmpty(fifthSelectedId))
		{
			specificationEntity = new OrderProductSpecificationEntity(productForm);
		}
		else
		{
			specificationEntity = new OrderProductSpecificationEntity(productForm,firstSelectedId,productAttr1Value,productAttr2,productAttr2Value,productAttr3,productAttr3Value,productAttr4,productAttr4Value,fifthSelectedId,productAttr5Value);
		}

		// The dropdown shows "无" when there are neither property ids nor form text.
		if(StringUtil.isStringNotEmpty(firstSelectedId) || StringUtil.isStringNotEmpty(productAttr2)
				|| StringUtil.isStringNotEmpty(productAttr3) || StringUtil.isStringNotEmpty(productAttr4)
				|| StringUtil.isStringNotEmpty(fifthSelectedId)
				|| StringUtil.isStringNotEmpty(fifthSelectedId)
				|| StringUtil.isStringNotEmpty(productForm))
		{
			specDropDown.setText(specificationEntity.toString(),false);
		}
		else
		{
			specDropDown.setText("无",false);
		}
		specDropDown.setClickable(false);

		TextView multi_property_text = (TextView) findViewById(R.id.multi_property_text);
		multi_property_text.setVisibility(View.VISIBLE);
		multiPropertyIcon.setVisibility(View.GONE);

		// The property section counts as open exactly when any id is set; each dropdown that has a
		// text is shown read-only.
		if(StringUtil.isStringEmpty(firstSelectedId) && StringUtil.isStringEmpty(productAttr2)
				&& StringUtil.isStringEmpty(productAttr3) && StringUtil.isStringEmpty(productAttr4)
				&& StringUtil.isStringEmpty(fifthSelectedId))
		{
			isPropertyOpen = false;
			multi_property_text.setText("停用");
			multiPropertyIcon.setImageResource(R.drawable.unable);

			propertyLayout.setVisibility(View.GONE);
		}
		else
		{
			isPropertyOpen = true;

			multi_property_text.setText("启用");
			
			multiPropertyIcon.setImageResource(R.drawable.able);
			
			if(StringUtil.isStringNotEmpty(productAttr1Value)){
				property1View.setVisibility(View.VISIBLE);
				property1View.setText(StringUtil.replaceNullStr(productAttr1Value),false);
				property1View.setState(false,false);
				property1View.setClickable(false);
			}else {
				property1View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr2Value)){
				property2View.setVisibility(View.VISIBLE);
				property2View.setText(StringUtil.replaceNullStr(productAttr2Value),false);
				property2View.setState(false,false);
				property2View.setClickable(false);
			}else {
				property2View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr3Value)){
				customProperty1View.setVisibility(View.VISIBLE);
				customProperty1View.setText(StringUtil.replaceNullStr(productAttr3Value), false);
				customProperty1View.setState(false,false);
				customProperty1View.setClickable(false);
			}else {
				customProperty1View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr4Value)){
				customProperty2View.setVisibility(View.VISIBLE);
				customProperty2View.setText(StringUtil.replaceNullStr(productAttr4Value),false);
				customProperty2View.setState(false,false);
				customProperty2View.setClickable(false);
			}else {
				customProperty2View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(productAttr5Value)){
				customProperty3View.setText(StringUtil.replaceNullStr(productAttr5Value), false);
				customProperty3View.setState(false,false);
				customProperty3View.setClickable(false);
			}else {
				customProperty3View.setVisibility(View.GONE);
			}
		}

		if (listJSONObject.has("ProductImg")) {
			imagePath = listJSONObject
					.getString("ProductImg");
		}

		// Both keys are required; refreshUnitInfo below reads unitJSONArray.
		unitJSONArray = listJSONObject.getJSONArray("UnitList");
		baseInitStockArray = listJSONObject.getJSONArray("InitStock");
		Log.d("listJSONArray", "从库里获取的" + baseInitStockArray.toString());
		FormEditText editText = (FormEditText) findViewById(R.id.product_name);
		ImageView mustView = (ImageView) findViewById(R.id.mustInput_name);
		ImageView mustView2 = (ImageView) findViewById(R.id.mustInput_code);

		mustView.setVisibility(View.GONE);// 必填内容 不可编辑
		mustView2.setVisibility(View.GONE);
		editText.setText(productName);
		
		productCodeView.setText(StringUtil.replaceNullStr(productCode));
		
		FormEditText productEdit = (FormEditText) findViewById(R.id.product_form);
		productEdit.setText(StringUtil.replaceNullStr(productForm));
		classDropDown.setText(StringUtil.replaceNullStr(className), false);
		
		FormRemarkEditText noteEdit = (FormRemarkEditText) findViewById(R.id.remark);
		noteEdit.setText(productNote);
		
		TextView stopText = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.VISIBLE);
		stopText.setVisibility(View.VISIBLE);
		stopIcon.setVisibility(View.GONE);
		// Detail mode shows the enable state as text; the icon stays hidden until enableEditing.
		if (1 == productState) {
			stopText.setText("启用");
			stopIcon.setImageResource(R.drawable.able);
		} else {
			stopText.setText("停用");
			stopIcon.setImageResource(R.drawable.unable);
		}

		//序列号管理
		TextView serialNoStopText = (TextView) findViewById(R.id.serial_no_stop_text);
		serialNoStopText.setVisibility(View.VISIBLE);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.VISIBLE);

		LinearLayout snManageLl = (LinearLayout)findViewById(R.id.sn_manage_ll);
		LinearLayout serialNoLine = (LinearLayout) findViewById(R.id.serial_no_line);

		// With serials on system-wide and product type other than 2, the serial row shows on or
		// off; otherwise it is hidden.
		if(isOpenSn
				&& BusiUtil.getProductType() != 2){

			serialNoStateIcon.setVisibility(View.GONE);
			if (snManageState == 1) {
				serialNoStateIcon.setImageResource(R.drawable.able);

				serialNoLine.setVisibility(View.VISIBLE);
				serialNoStopText.setText("启用");
				snManageLl.setVisibility(View.VISIBLE);
			} else if (snManageState == 0) {

				serialNoStateIcon.setImageResource(R.drawable.unable);
				serialNoStopText.setText("停用");
				snManageLl.setVisibility(View.GONE);
			}
		}else{
			serialNoLine.setVisibility(View.GONE);
		}


		// A drawable the loader returns right away is shown at once; this activity is also passed
		// as the imageLoaded callback.
		if (StringUtil.isStringNotEmpty(imagePath)) {
			imageLoader = new AsyncImageLoader(MerchandiseSaveActivity.this,
					isHidePicture);
			productDrawable = imageLoader.loadDrawable(photoImageView, imagePath,
					MerchandiseSaveActivity.this, false);
			if (productDrawable != null) {
				photoImageView.setImageDrawable(productDrawable);
			}
		} else {
			photoImageView.setImageResource(R.drawable.no_photo);
		}

		TextView multiPropertyLabel = (TextView) findViewById(R.id.multi_property);
		TextView stopLabel = (TextView) findViewById(R.id.stop);
		TextView snManageLabel = (TextView) findViewById(R.id.sn_stop_label);
		ImageView snIcon = (ImageView) findViewById(R.id.sn_icon);
		if(isOpenSn && snManageState == 1)
		{
			snIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			snIcon.setVisibility(View.GONE);
		}

		findViewById(R.id.serial_tip).setVisibility(View.GONE); //	去掉提示内容

		refreshUnitInfo();

		editText.setState(false, false);
		productCodeView.setEnabled(false);
		productEdit.setState(false,false);
		classDropDown.setState(false,false);
		classDropDown.setClickable(false);
		specDropDown.setState(false,false);
		specDropDown.setClickable(false);
		unitDropDown.setState(false,false);
		// Multi-unit products keep the unit dropdown clickable so the units can be looked at.
		if (!isMultiUnit){
			unitDropDown.setClickable(false);
		}else{
			unitDropDown.setClickable(true);
		}


		multiPropertyIcon.setEnabled(false);
		noteEdit.setCanEdit(false);
		initStockMenu.setState(false,false);
		barcodeMenu.setState(false,false);
		priceMenu.setState(false,false);
		MenuView snManageView = (MenuView)findViewById(R.id.sn_manage);
		snManageView.setState(false,false);

		// Both branches call the serial entry a detail list; the initial entry reads as initial
		// cost only when state is 0 or product type is 2, serials are on system-wide and the
		// product has serials.
		if (state != 0 && BusiUtil.getProductType() != 2
				|| !isOpenSn || snManageState != 1) {
			snManageView.setLabel("序列号详情");
			initStockMenu.setLabel("期初库存");
		}else {
			snManageView.setLabel("序列号详情");
			initStockMenu.setLabel("期初成本");
		}

		applyPricePermissions();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden because the form opens read-only.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	
	/**
	 * Makes every field editable for edit and copy: marks required fields, fills the single-unit
	 * prices from row 0, rebinds the five property pickers to fixed positions and, with serials
	 * on, loads the product's serials. Edit, copy and the global-search path call it.
	 */
	private void enableEditing()
	{
		ImageView mustView = (ImageView) findViewById(R.id.mustInput_name);
		((FormEditText) findViewById(R.id.barcode_nomulti)).setVisibility(View.GONE);
		ImageView mustView2 = (ImageView) findViewById(R.id.mustInput_code);
		mustView.setVisibility(View.VISIBLE);

		mustView2.setVisibility(View.VISIBLE);
		FormEditText editText = (FormEditText) findViewById(R.id.product_name);
		FormEditText productEdit = (FormEditText) findViewById(R.id.product_form);
		
		FormRemarkEditText remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);

		editText.setState(true, false);
		productCodeView.setEnabled(true);
		// The "无" placeholders in form, barcode and remark are cleared so they are not saved as
		// values.
		if (productEdit.getText().equals("无")) {
			productEdit.setText("");
		}
		if (StringUtil.isStringNotEmpty(barCodeEdit.getText().toString())){
			barcodeLayout.setVisibility(View.VISIBLE);
		}
		productEdit.setState(true, false);
		barcodeMenu.setState(true, false);
		priceMenu.setState(false, false);
		classDropDown.setState(true, false);
		classDropDown.setArrawVisible(true);
		unitDropDown.setState(true, false);
		unitDropDown.setArrawVisible(true);
		specDropDown.setState(true,false);
		specDropDown.setArrawVisible(true);
		
		multiPropertyIcon.setEnabled(true);
		remarkEdit.setCanEdit(true);
		specDropDown.setClickable(true);
		unitDropDown.setClickable(true);

		classDropDown.setClickable(true);
		if (productDrawable == null) {
			photoImageView
					.setImageResource(R.drawable.default_upload_photo);
			
		}
		
		initStockMenu.setState(true,false);
		
		TextView stopText = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.GONE);
		stopText.setVisibility(View.GONE);
		stopIcon.setVisibility(View.VISIBLE);
		serialNoStateIcon.setVisibility(View.VISIBLE);

		TextView serialNoStopText = (TextView) findViewById(R.id.serial_no_stop_text);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.GONE);

		unitDropDown.setClickable(true);

		FormEditText saleEdit = (FormEditText) findViewById(R.id.sale_price);
		saleEdit.setGravity(Gravity.CENTER);
		saleEdit.setState(true, false);
		FormEditText pfEdit = (FormEditText) findViewById(R.id.pf_price);
		pfEdit.setGravity(Gravity.RIGHT);
		pfEdit.setState(true, false);
		FormEditText lowEdit = (FormEditText) findViewById(R.id.low_sale_price);
		lowEdit.setGravity(Gravity.CENTER);
		lowEdit.setState(true, false);
		FormEditText costEdit = (FormEditText) findViewById(R.id.cost_price);
		costEdit.setGravity(Gravity.CENTER);
		costEdit.setState(true, false);

		try {
			JSONObject firstUnitObject = null;
			// With no unit rows the price fields get empty money text.
			if(unitJSONArray.length() == 0){
				saleEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				lowEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				pfEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
				costEdit.setText(StringUtil.parseMoneyEdit("", BaseActivity.MoneyDecimalDigits));
			}else{
				firstUnitObject = unitJSONArray.getJSONObject(0);
				saleEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("SalePrice"), BaseActivity.MoneyDecimalDigits));
				lowEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("LowerPrice"), BaseActivity.MoneyDecimalDigits));
				pfEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("PFPrice"), BaseActivity.MoneyDecimalDigits));
				costEdit.setText(StringUtil.parseMoneyEdit(firstUnitObject.getString("BuyPrice"), BaseActivity.MoneyDecimalDigits));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The barcode becomes editable again and the scan button reappears.
		barCodeEdit.setEnabled(true);
		if (barCodeEdit.getText().toString().equals("无")) {
			barCodeEdit.setText("");
		}
		if (remarkEdit.getText().toString().equals("无")) {
			remarkEdit.setText("");
		}
		findViewById(R.id.bar_code_btn).setVisibility(View.VISIBLE);
		barCodeEdit.setGravity(Gravity.LEFT);
		
		TextView barCodeLabel = (TextView) findViewById(R.id.bar_code_lable);
		TextView snLabel = (TextView) findViewById(R.id.sn_stop_label);
		TextView multiPropertyLabel = (TextView) findViewById(R.id.multi_property);
		TextView stopLabel = (TextView) findViewById(R.id.stop);
		TextView multi_property_text = (TextView) findViewById(R.id.multi_property_text);

		multi_property_text.setVisibility(View.GONE);
		multiPropertyIcon.setVisibility(View.VISIBLE);
		
		property1View.setState(true,false);
		property1View.setClickable(true);
		property1View.setArrawVisible(true);
		// These handlers replace the ones initPropertyNameList set and use fixed positions 0 to 4;
		// with no property names a click does nothing, and a missing index leaves ColumnName
		// empty.
		property1View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(0).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", firstSelectedId);
					intent.putExtra("Name", property1View.getText());
					startActivityForResult(intent,0);
				}
			}
		});

		property2View.setState(true,false);
		property2View.setArrawVisible(true);
		property2View.setClickable(true);
		property2View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(1).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr2);
					intent.putExtra("Name", property2View.getText());
					startActivityForResult(intent,1);
				}
			}
		});

		customProperty1View.setState(true,false);
		customProperty1View.setArrawVisible(true);
		customProperty1View.setClickable(true);
		customProperty1View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(2).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr3);
					intent.putExtra("Name", customProperty1View.getText());
					startActivityForResult(intent,2);
				}
			}
		});

		customProperty2View.setState(true,false);
		customProperty2View.setArrawVisible(true);
		customProperty2View.setClickable(true);
		customProperty2View.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(3).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", productAttr4);
					intent.putExtra("Name", customProperty2View.getText());
					startActivityForResult(intent,3);
				}
			}
		});

		customProperty3View.setState(true,false);
		customProperty3View.setArrawVisible(true);
		customProperty3View.setClickable(true);
		customProperty3View.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				if(propertyNameArray != null){
					String columnName="";
					try {
						columnName = propertyNameArray.getJSONObject(4).getString("ColumnName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent=new Intent();
					intent.setAction(WiseActions.CommonSelect_Action);
					intent.putExtra("ClassType",WiseActions.AddMerchandise_Action);
					intent.putExtra("ColumnName", columnName);
					intent.putExtra("SelectedId", fifthSelectedId);
					intent.putExtra("Name", customProperty3View.getText());
					startActivityForResult(intent,4);
				}
			}
		});

		// An open section shows all five dropdowns, whatever the number of property names.
		if(isPropertyOpen){
			property1View.setVisibility(View.VISIBLE);
			property2View.setVisibility(View.VISIBLE);
			customProperty1View.setVisibility(View.VISIBLE);
			customProperty2View.setVisibility(View.VISIBLE);
			customProperty3View.setVisibility(View.VISIBLE);
		}

		if(isOpenSn){
			findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
		}

		// Existing serials are loaded; in edit mode the reply keeps the section shown.
		if (isOpenSn && snManageState == 1) {
			findViewById(R.id.sn_manage_ll).setVisibility(View.VISIBLE);
			if(state == 0 || BusiUtil.getProductType() == 2)
				findViewById(R.id.sn_manage).setVisibility(View.VISIBLE);
			loadProductSnDetail();
		}
        MenuView snManageView = (MenuView)findViewById(R.id.sn_manage);
        snManageView.setState(true,false);

		// The initial entry reads as initial cost and the serial entry as initial-stock serials
		// only when state is 0 or product type is 2, serials are on system-wide and the product
		// has serials; otherwise the plain labels apply.
		if (state != 0 && BusiUtil.getProductType() != 2
				|| !isOpenSn || snManageState != 1) {
			snManageView.setLabel("序列号管理");
			initStockMenu.setLabel("期初库存");
		}else {
			snManageView.setLabel("期初库存序列号");
			initStockMenu.setLabel("期初成本");
		}

		applyPricePermissions();
	}
	
	

 	
 	
 	
 	
 	
	
 	
	
	 // 选择view集合

	// 选择的是哪个
	
	
	
	
	
	AsyncImageLoader imgLoader;
	
	
	
	
	/**
	 * 菜单Id
	 */
	
	
	
	
	/**商品图片控件*/
	
	
	
	
	
 	/**商品图片对象*/
	
	
	
	
	 
	
	
	
	
 	
 	
 	  
 	
 	
	
 
	/**
	 * 商品信息的提交
	 */
	private void submitMerchandise(){
		// Collects the form, validates it, then prepares the arrays in this order: prices and
		// barcode into unit row 0 (or one row from a barcode match), the flat serial list, the
		// initial-stock rows and the unit defaults. Only then, and only when no save is pending,
		// addMerchandise is sent; the reply handles saveMode.
		String name 	= ((FormEditText)findViewById(R.id.product_name)).getText().toString();
		String code		= productCodeView.getText().toString();
		String spec		= specificationEntity.getProductSpecification();
		String remark	= ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();
	  	String barcode	= ((EditText)findViewById(R.id.bar_code_text)).getText().toString(); 
		String pfPrice	= "";
		String salePrice = "";
		String lowerPrice = "";
		String buyPrice = "";
		
		// Price fields count only for a single unit without client rank prices; otherwise they
		// stay empty and the unit rows keep their own prices.
		if(!isMultiUnit && ! UserLoginInfo.getInstances().isOpenClientRankPrice()){
			pfPrice		= ((FormEditText)findViewById(R.id.pf_price)).getText().toString();
			salePrice	= ((FormEditText)findViewById(R.id.sale_price)).getText().toString();
			lowerPrice	= ((FormEditText)findViewById(R.id.low_sale_price)).getText().toString();
			buyPrice	= ((FormEditText)findViewById(R.id.cost_price)).getText().toString();
		}
  
		// A failed validation returns before any array is touched.
		if (validateInput(name, code, salePrice,  pfPrice,  lowerPrice,buyPrice,barcode)){
			
			// Row 0 must exist here, that is, a unit was chosen; with client rank prices only the
			// barcode is written, since prices come from the price editor.
			if(!isMultiUnit && !isBarcodeMatched){
				try{
					//就一个商品信息  所以是 0
					JSONObject firstUnitJsonObject = unitJSONArray.getJSONObject(0);
					if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
						firstUnitJsonObject.put("SalePrice", salePrice);
						firstUnitJsonObject.put("PFPrice", pfPrice);
						firstUnitJsonObject.put("LowerPrice", lowerPrice);
						firstUnitJsonObject.put("BuyPrice", buyPrice);
					}
	
					firstUnitJsonObject.put("BarCode", ((EditText) findViewById(R.id.bar_code_text)).getText().toString());
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			//根据输入的条码要有一个反映
			if(isBarcodeMatched){
				JSONObject object = new JSONObject();
				try {
					newUnitArray = new JSONArray();
					object.put("SalePrice", salePrice);
					object.put("PFPrice", pfPrice);
					object.put("LowerPrice", lowerPrice);
					object.put("BuyPrice", buyPrice);
					object.put("UnitName",unitName);
					object.put("UnitId","");
					object.put("BarCode", barCodeEdit.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				newUnitArray.put(object);
				unitJSONArray = newUnitArray;
			}
			
			buildSnJSONArray();
			
			// Both builders read snWarehouseArray as the last warehouse screen or serial reply
			// left it.
			buildInitStockArray();

			LogUtil.d("12343311",""+unitJSONArray);
			
			fillUnitDefaults();
			
			// 添加新商品
			if (!isSaving) {
				// The flag is set before sending, so a second tap while the request runs sends
				// nothing.
				isSaving = true;
				try {
						saleAndStorageBusiness.addMerchandise(productId,
							state, code, name,
							classId, spec,
							remark, productState,
							snManageState, firstSelectedId, productAttr2, productAttr3, fourthSelectedId,
							fifthSelectedId, imagePath,
							unitJSONArray, snJSONArray, warehouseInitStockArray, warehouseStockWarnArray);
				} catch (JSONException e) {
				e.printStackTrace();
				 }
			 }
		   } 
	  }
 	

	/**
	 * Detail mode always shows the initial-stock entry; other modes need initial-stock rights, and
	 * without them the serial section hides as well.
	 */
	private void updateInitStockVisibility() {
		if (subclassType.equals("ViewMerchandiseDetail") || BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)) {
			findViewById(R.id.init_value).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.init_value).setVisibility(View.GONE);
			findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 创建snJSONArray 用于编辑和添加商品时保存数据
	 */
	private void buildSnJSONArray(){
		// Flattens the per-warehouse SnList arrays into one list, each entry tagged with its
		// BranchId and WarehouseId; SerialId is copied only when present. Two warehouses with 3
		// and 0 serials give 3 entries. Serials off gives null; serials on without warehouse rows
		// leaves the list as it was. A row missing a key ends that warehouse's entries.
		if(snManageState==0){
			snJSONArray = null;
 		}else{
			if(this.snWarehouseArray != null && this.snWarehouseArray.length()!=0){
				//添加的数据设置
				snJSONArray = new JSONArray();
				for(int j=0;j<this.snWarehouseArray.length();j++){
					try {
						JSONObject warehouseObject = this.snWarehouseArray.getJSONObject(j);
						String warehouseId = warehouseObject.getString("WarehouseId");
						JSONArray array = warehouseObject.getJSONArray("SnList");
						if(array==null || array.length()==0){
							continue;
						}
						for(int i=0;i<array.length();i++){
							JSONObject object = new JSONObject();
							object.put("BranchId", warehouseObject.getString("BranchId"));
							if (array.getJSONObject(i).has("SerialId")) {
								object.put("SerialId", array.getJSONObject(i).getString("SerialId"));
							}
							object.put("WarehouseId", warehouseId);
							object.put("SerialNo", array.getJSONObject(i).getString("SerialNo"));
							object.put("SerialState", array.getJSONObject(i).getInt("SerialState"));
							object.put("SerialRemark", array.getJSONObject(i).getString("SerialRemark"));
							object.put("IsDel", array.getJSONObject(i).getInt("IsDel"));
							snJSONArray.put(object);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
 			}
		}
	}
	
	/**
	 * 判断各仓库的序列号数量与库存数量是否一致
	 */
	private boolean isInitStockConsistent() throws JSONException{
		// Both arrays null, or one null and the other empty, counts as consistent in the
		// edited-stock case; one null with the other filled does not.
		boolean isConsistent = false;
		
		// Three cases. Neither initial stock edited nor warehouse selection opened: compare SN
		// counts with the loaded StockCount. Stock edited and not referenced by bills: compare
		// with the edited initial stock. Referenced by bills: compare with the loaded StockCount
		// again.
		if(!hasEditedInitStock && !hasStartWarehouseSelectActivity){
			isConsistent = isSnCountMatchingStock();
		}else if(!isReferenced){
			if((snWarehouseArray == null || warehouseInitStockArray==null)){
				if((snWarehouseArray == null && warehouseInitStockArray==null) ||
						(snWarehouseArray == null && warehouseInitStockArray.length()==0) ||
						(warehouseInitStockArray == null && snWarehouseArray.length()==0)	){
					isConsistent = true;
				}
				return isConsistent;
			}
			
			int length = snWarehouseArray.length();
			//仓库数与初始库存条数不一致时，不再逐项对比
			if(length != warehouseInitStockArray.length()){
				return isConsistent;
			}
			for(int i=0; i<length; i++){
				JSONObject snCountObj = snWarehouseArray.getJSONObject(i);
				String warehouseId = snCountObj.getString("WarehouseId");
				int index = findInitStockIndex(warehouseId);
				if(-1==index){
					return isConsistent;
				}
				
				JSONObject stockObj = warehouseInitStockArray.getJSONObject(index);
				int stock = stockObj.getInt("InitStock");
				int snCount = snCountObj.getInt("SNCount");
				// A mismatch also writes the serial count into that row before failing: InitStock
				// 5 with SNCount 3 becomes 3, and the check returns false.
				if(stock!=snCount){
					stockObj.put("InitStock", snCountObj.getInt("SNCount"));
					return isConsistent;
				}
			}
			
			isConsistent = true;
		}else{   //手动修改过SN时，与原库存数量对比
			if(snWarehouseArray==null || stockDetailArray==null){
				return isConsistent;
			}
			
			int length = snWarehouseArray.length();
			// snWarehouseArray may cover fewer warehouses than the loaded stock, but not more. Each of
			// its warehouses must be found in stockDetailArray.
			if(length > stockDetailArray.length()){
				return isConsistent;
			}
			for(int i=0; i<length; i++){
				JSONObject snCountObj = snWarehouseArray.getJSONObject(i);
				String warehouseId = snCountObj.getString("WarehouseId");
				int stockIndex = findStockIndex(warehouseId);
				if(-1 == stockIndex){
					return isConsistent;
				}
				JSONObject stockObj = stockDetailArray.getJSONObject(stockIndex);
				if(stockObj.getInt("StockCount") != snCountObj.getInt("SNCount")){
					return isConsistent;
				}
			}
			isConsistent = true;
		}

		
		return isConsistent;
	}
	
	/**
	 * Compares only warehouses present in both arrays; a warehouse in just one is ignored. Stock
	 * {A:4, B:2} against serials {A:4} passes, {A:3} fails. Either array null fails.
	 */
	private boolean isSnCountMatchingStock() throws JSONException{
		if(stockDetailArray==null || snWarehouseArray==null){
			return false;
		}
		
		for(int i=0; i<stockDetailArray.length(); i++){
			JSONObject stockObj = stockDetailArray.getJSONObject(i);
			for(int j=0; j<snWarehouseArray.length(); j++){
				JSONObject snCountObj = snWarehouseArray.getJSONObject(j);
				if(snCountObj.getString("WarehouseId").equals(stockObj.getString("WarehouseId"))){
					if(snCountObj.getInt("SNCount") != stockObj.getInt("StockCount")){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Index of the warehouse's row in warehouseInitStockArray, or -1.
	 */
	private int findInitStockIndex(String warehouseId) throws JSONException{
		for(int i=0; i<warehouseInitStockArray.length(); i++){
			JSONObject obj = warehouseInitStockArray.getJSONObject(i);
			if(obj.getString("WarehouseId").equals(warehouseId)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Index of the warehouse's row in stockDetailArray, or -1.
	 */
	private int findStockIndex(String warehouseId) throws JSONException{
		for(int i=0; i<stockDetailArray.length(); i++){
			JSONObject obj = stockDetailArray.getJSONObject(i);
			if(obj.getString("WarehouseId").equals(warehouseId)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Initial stock recorded for the warehouse in originalStockArray; a warehouse it lacks falls
	 * back to its serial count.
	 */
	private int getInitStockByWarehouse(String warehouseId){
		for (int i = 0; i < originalStockArray.length(); i++) {
			try {
				JSONObject obj = originalStockArray.getJSONObject(i);
				if(obj.getString("WarehouseId").equals(warehouseId)){
					return originalStockArray.getJSONObject(i).getInt("InitStock");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//如果未初始化库存, 那么到SN值中查找记录
		return getSnCountByWarehouse(warehouseId);
	}
	
	//保存时根据序列号数量生成各仓库的初始库存数据
	private void buildInitStockArray(){
		// With initial-stock rows present and serials on, each row's InitStock becomes the count
		// as a string (recorded stock for products referenced by bills, else the serial count) and
		// InitAmt becomes InitPrice times count. Without rows, one row per serial warehouse is
		// built, priced from the loaded initial stock in edit mode and at "0.00" otherwise.
		// Serials off leaves everything as is.
		if(warehouseInitStockArray != null){
			if(warehouseInitStockArray.length()!=0){
				for(int i=0; i<warehouseInitStockArray.length(); i++){
					try {
						JSONObject jsonObject = warehouseInitStockArray.getJSONObject(i);
				    	if(isOpenSn && snManageState!=0){
				    		String initStock = "";
							String price = "";
							String initAmt = "";
					    	String warehouseId = jsonObject.getString("WarehouseId");
					    	int sncount = 0;
					    	// For a product referenced by bills, the stock recorded in
					    	// originalStockArray wins.
					    	// Warehouses it lacks fall back to the current SN count.
					    	if(isReferenced && originalStockArray != null ){
					    		sncount = getInitStockByWarehouse(warehouseId);
					    	}else{
					    		sncount = getSnCountByWarehouse(warehouseId);
					    	}
				    		price = jsonObject.getString("InitPrice");
					    	// InitPrice "2.50" with 4 serials gives an InitAmt formatted from
					    	// 10.0.
					    	initAmt = calcInitAmount(sncount, price);
					    	initStock = StringUtil.intToString(sncount);
							
							jsonObject.put("InitStock", initStock);
							jsonObject.put("InitAmt", initAmt);
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}else{
			if(!isOpenSn || snManageState==0||snWarehouseArray==null){
		    	return ;
			}
			//表示初次添加的商品
			warehouseInitStockArray = new JSONArray();
			for(int i=0; i<snWarehouseArray.length(); i++){
				JSONObject object = new JSONObject();
				try {
			  		String warehouseId = snWarehouseArray.getJSONObject(i).getString("WarehouseId");
			  		String branchId = snWarehouseArray.getJSONObject(i).getString("BranchId");
					object.put("WarehouseId", warehouseId);
					object.put("BranchId", branchId);
					int sncount = 0;
					// Same count source as for existing rows.
					if(isReferenced && originalStockArray != null ){
			    		sncount = getInitStockByWarehouse(warehouseId);
			    	}else{
			    		sncount = getSnCountByWarehouse(warehouseId);
			    	}
					object.put("InitStock", sncount);
		    		if(snWarehouseArray.getJSONObject(i).has("WarehouseName")){
		    			object.put("WarehouseName",snWarehouseArray.getJSONObject(i).getString("WarehouseName"));
		    		}
					if(snWarehouseArray.getJSONObject(i).has("BranchName")){
			    		object.put("BranchName",snWarehouseArray.getJSONObject(i).getString("BranchName"));
			    	}
					// Edit mode takes each warehouse's price from the loaded initial stock; other
					// modes start at zero.
					if(subclassType.equals("EditMerchandise")){
				  		String price = getInitPriceByWarehouse(warehouseId);
				    	String initAmt ="";
				    	initAmt = calcInitAmount(sncount, price);
				    	object.put("InitPrice", price);
						object.put("InitAmt", initAmt);
					}else{
						object.put("InitPrice", "0.00");
						object.put("InitAmt", "0.00");
					}
			  	} catch (JSONException e) {
					e.printStackTrace();
				}
		    	warehouseInitStockArray.put(object);
			}
		}
	}
	//根据各仓库已有的初始库存或序列号数量生成初始库存数据，并带上商品数量
	private void buildInitStockArrayWithCount(){
		// Same as buildInitStockArray, used after the warehouse screen: an InitStock already on
		// the serial warehouse row wins over the serial count, and ProductCount from that row is
		// copied too, 0 when missing.
		if(warehouseInitStockArray != null){
			if(warehouseInitStockArray.length()!=0){
				for(int i=0; i<warehouseInitStockArray.length(); i++){
					try {
						JSONObject jsonObject = warehouseInitStockArray.getJSONObject(i);
						if(isOpenSn && snManageState!=0){
				    		String initStock = "";
							String price = "";
							String initAmt = "";
					    	String warehouseId = jsonObject.getString("WarehouseId");
					    	int sncount = 0;
					    	if(hasWarehouseField(warehouseId, "InitStock")){
					    		sncount = getWarehouseIntField(warehouseId, "InitStock");
					    	}else{
					    		sncount = getSnCountByWarehouse(warehouseId);
					    	}
				    		price = jsonObject.getString("InitPrice");
					    	initAmt = calcInitAmount(sncount, price);
					    	initStock = StringUtil.intToString(sncount);
							
							jsonObject.put("InitStock", initStock);
							jsonObject.put("InitAmt", initAmt);
							jsonObject.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}else{
			if(!isOpenSn || snManageState==0||snWarehouseArray==null){
		    	return ;
			}
			//表示初次添加的商品
			warehouseInitStockArray = new JSONArray();
			for(int i=0; i<snWarehouseArray.length(); i++){
				JSONObject object = new JSONObject();
				try {
					String warehouseId = snWarehouseArray.getJSONObject(i).getString("WarehouseId");
					String branchId = snWarehouseArray.getJSONObject(i).getString("BranchId");
					object.put("WarehouseId", warehouseId);
					object.put("BranchId", branchId);
					int sncount = 0;
					if(hasWarehouseField(warehouseId, "InitStock")){
						sncount = getWarehouseIntField(warehouseId, "InitStock");
					}else{
						sncount = getSnCountByWarehouse(warehouseId);
					}
					object.put("InitStock", sncount);
					if(snWarehouseArray.getJSONObject(i).has("WarehouseName")){
						object.put("WarehouseName",snWarehouseArray.getJSONObject(i).getString("WarehouseName"));
					}
					if(snWarehouseArray.getJSONObject(i).has("BranchName")){
						object.put("BranchName",snWarehouseArray.getJSONObject(i).getString("BranchName"));
					}
					if(subclassType.equals("EditMerchandise")){
						String price = getInitPriceByWarehouse(warehouseId);
						String initAmt ="";
						initAmt = calcInitAmount(sncount, price);
						object.put("InitPrice", price);
						object.put("InitAmt", initAmt);
						object.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
					}else{
						object.put("InitPrice", "0.00");
						object.put("InitAmt", "0.00");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				warehouseInitStockArray.put(object);
			}
		}
	}

	/**
	 * Appends copies of the loaded initial-stock rows, keeping InitStock, InitPrice, InitAmt,
	 * WarehouseId and BranchId, to warehouseInitStockArray; nothing happens when no rows were
	 * loaded.
	 */
	private void copyOriginalInitStock(){
	  	if(baseInitStockArray == null || baseInitStockArray.length()==0){
	  		return;
	  	}
	  	if(warehouseInitStockArray == null){
	  		warehouseInitStockArray = new JSONArray();
	  	}
	  	for(int i=0; i<baseInitStockArray.length(); i++){
	  		try {
				JSONObject jsonObject = baseInitStockArray.getJSONObject(i);
			
			  	JSONObject object = new JSONObject();
				object.put("InitStock", BusiUtil.getValue(jsonObject,"InitStock"));
				object.put("InitPrice", BusiUtil.getValue(jsonObject,"InitPrice"));
				object.put("InitAmt", BusiUtil.getValue(jsonObject,"InitAmt"));
				object.put("WarehouseId", BusiUtil.getValue(jsonObject,"WarehouseId"));
				object.put("BranchId", BusiUtil.getValue(jsonObject,"BranchId"));
				warehouseInitStockArray.put(object);
	  		} catch (JSONException e) {
				e.printStackTrace();
			}
	  	}
	}
	
	/**
	 * InitPrice of the warehouse in the loaded initial stock, or "0.00" when it has none.
	 */
	private String getInitPriceByWarehouse(String warehouseId){
		if(baseInitStockArray != null){
			for(int i=0; i<baseInitStockArray.length(); i++){
		  		try {
					JSONObject object = baseInitStockArray.getJSONObject(i);
			  		if(warehouseId.equals(object.getString("WarehouseId"))){
			  			return object.getString("InitPrice");
			  		}
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return "0.00";
	}
	/**
	 * SNCount of the first serial row for the warehouse, 0 when there is no such row.
	 */
	private int getSnCountByWarehouse(String warehouseId){
		int sncount = 0;
		if(snWarehouseArray != null){
			for(int i=0; i<snWarehouseArray.length(); i++){
		  		try {
					JSONObject object = snWarehouseArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		sncount = snWarehouseArray.getJSONObject(i).getInt("SNCount");
				    	return sncount;
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return sncount;
	}
	
	/**
	 * Whether the first serial row for the warehouse has the given key.
	 */
	private boolean hasWarehouseField(String warehouseId,String filed){
		if(snWarehouseArray != null){
			for(int i=0; i<snWarehouseArray.length(); i++){
		  		try {
					JSONObject object = snWarehouseArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		return snWarehouseArray.getJSONObject(i).has(filed);
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return false;
	}
	/**
	 * Int value of a key on the first serial row for the warehouse; 0 when the row or key is
	 * missing.
	 */
	private  int getWarehouseIntField(String warehouseId,String filed){
		    int filedVal = 0;
		if(snWarehouseArray != null){
			for(int i=0; i<snWarehouseArray.length(); i++){
		  		try {
					JSONObject object = snWarehouseArray.getJSONObject(i);
			    	if(warehouseId.equals(object.getString("WarehouseId"))){
			    		filedVal = snWarehouseArray.getJSONObject(i).getInt(filed);
				    	return filedVal;
				    }
		  		} catch (JSONException e) {
					e.printStackTrace();
				}
		  	}
		}
		return filedVal;
	}
	
	/**
	 * Multiplies the parsed price by the count: "3.5" and 4 give 14.0, formatted by
	 * StringUtil.doubleToString.
	 */
	private String calcInitAmount(int sncount, String price){
		String initAmt = "";
		initAmt = StringUtil.doubleToString(StringUtil.strToDouble(price)*sncount);
		return initAmt;
	}
	/**
	 * 为各单位补全默认价格、条码及主单位、排序字段
	 */
	private void fillUnitDefaults(){
		// Missing prices become "0.00" and a missing barcode "". Row 0 is made the main unit with
		// ratio 1 whatever flags came before, and the rest get IsMainUnit 0: three rows end with
		// IsMainUnit 1, 0, 0 and ShowSort 0, 1, 2.
		if(unitJSONArray==null || unitJSONArray.length()==0){
			return;
		}
		for(int k=0;k<unitJSONArray.length();k++){
			try {
				if(!unitJSONArray.getJSONObject(k).has("SalePrice")){
					unitJSONArray.getJSONObject(k).put("SalePrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("PFPrice")){
					unitJSONArray.getJSONObject(k).put("PFPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("LowerPrice")){
					unitJSONArray.getJSONObject(k).put("LowerPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("BuyPrice")){
					unitJSONArray.getJSONObject(k).put("BuyPrice", "0.00");
				}
				if(!unitJSONArray.getJSONObject(k).has("BarCode")){
					unitJSONArray.getJSONObject(k).put("BarCode", "");
				}
				//主单位的IsMainUnit需要为1，UnitRatio需要为1，其他单位的IsMainUnit需要为0
				if(k==0){
					unitJSONArray.getJSONObject(k).put("IsMainUnit", 1);
					unitJSONArray.getJSONObject(k).put("UnitRatio", 1);
				}else{
					unitJSONArray.getJSONObject(k).put("IsMainUnit", 0);
				}
				//ShowSort为从0开始编号
				unitJSONArray.getJSONObject(k).put("ShowSort", k);

				//UnitValue 与 UnitId 保持一致
				if(unitJSONArray.getJSONObject(k).has(UnitListAdapter.PARAM_UnitId)){
					unitJSONArray.getJSONObject(k).put(UnitListAdapter.PARAM_UnitValue,unitJSONArray.getJSONObject(k).getString(UnitListAdapter.PARAM_UnitId));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 重置表单状态
	 */
	private void resetFormState(){
		// Clears the product's state, inflates a fresh layout and runs getAllViews and initData
		// again with the same launch intent, so every view and listener is new; the save reply
		// then forces add mode, a new number and the add-mode buttons.
		productId="";
		hasPendingIo = false;
		hasStartWarehouseSelectActivity = false;
		hasEditedInitStock = false;
		isReferenced = false;
		productBitmap = null;
		classId ="";
		isMultiUnit = false;
		isPropertyOpen = false;
		mainUnitId = "";
		viceUnitId1 = "";
		viceUnitId2 ="";
		viceUnitId3 = "";
		unitName="";
		viceUnitName1="";
		viceUnitName2="";
		viceUnitName3="";
		viceUnitRatio1=0;
		viceUnitRatio2=0;
		viceUnitRatio3=0;
		productState=1;
		warehouseArray = null;
		
		imagePath ="";
		unitJSONArray = null;
		snJSONArray = null;
		snWarehouseArray = null;
		warehouseInitStockArray = null;
		warehouseStockWarnArray = null;
		baseInitStockArray = null;
		snManageState = 0;

		// Inflating again discards everything typed into the old views.
		setContentView(R.layout.merchandise_save);
		getAllViews();
		initData();
	}

	/**
	 * Checks in order: name, code and unit present; for a single unit the four prices validated
	 * with Param_Type 4; a well-formed barcode for a single unit; with serials on, initial stock
	 * matching serial counts; and no pending in/out bills for a stopped product. The first failure
	 * shows a message and returns false.
	 */
	private boolean validateInput(String name, String code, String salePrice, String pfPrice, String lowerPrice,String buyPrice,String barcode)
	{
		try{
			JSONArray array = new JSONArray();
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "商品名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, name)
					);
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "商品编号")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, code)
					);
			array.put(new JSONObject()
					.put(Validator.Param_Tip, "单位")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, unitName)
					.put(Validator.Param_FieldType, 2)//选择类型
			);
			
			if(!isMultiUnit) {
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "零售价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, salePrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "批发价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, pfPrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "最低销售价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, lowerPrice)
						.put(Validator.Param_Type, 4)
						);
				
				array.put(new JSONObject()
						.put(Validator.Param_Tip, "参考进货价")
						.put(Validator.Param_MustInput, false)
						.put(Validator.Param_Value, buyPrice)
						.put(Validator.Param_Type, 4)
						);
			}
			
			JSONObject validateResult = Validator.validatorData(array);
			
			if(!validateResult.getBoolean(Validator.Param_CanExecute))
			{
				alert(validateResult.getString(Validator.Param_ErrorMsg));
				return false;
			}
			
			// Barcode format matters only for a single unit; multi-unit barcodes live in the unit
			// rows.
			if (!isMultiUnit&&StringUtil.isStringNotEmpty(barcode)
					&& !StringUtil.isBarcodeFormat(barcode)) {
				alert("请输入正确的条形码，如：字母,数字,下划线,横线");
				return false;
			}

            // isInitStockConsistent may correct an edited InitStock row before this fails.
            if(isOpenSn && snManageState == 1 && !isInitStockConsistent()){
            	if(!isInitStockEntered){
					AndroidUtil.showToastMessage(this, "库存数量与序列号数量不一致", Toast.LENGTH_LONG);
					return false;
				}else{
					AndroidUtil.showToastMessage(this, "序列号启用后，每个商品都必须录入序列号，请录入相应序列号", Toast.LENGTH_LONG);
					return false;
				}
            }
            
            if(productState == 0 && hasPendingIo){
            	AndroidUtil.showToastMessage(this, "该商品存在未处理完成的待出入库\n单据，无法停用商品", Toast.LENGTH_LONG);
            	return false;
            }
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return true;
	}

    //操作类型：查看详情
    private final static int VIEW = 3;

    //多属性icon

    //是否首次点击多属性开关

    @Override
    public void onDestroy() {
        // Static arrays are cleared so the next form does not start with this product's units or
        // warehouses.
        unitJSONArray = null;
        snJSONArray = null;
        warehouseArray = null;
        super.onDestroy();
    }


    /**
     * Receives a loaded photo. The first load after an upload turns it into productBitmap and
     * caches it; every non-null drawable becomes productDrawable and is shown. A failed load shows
     * the no-photo image only in detail mode.
     */
    @Override
    public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
        if (imageDrawable != null) {
            if(isFirstImageLoad){
                isFirstImageLoad = false;
                productBitmap = AndroidUtil.drawableToBitamp(imageDrawable);
                saveProductPhotoToCache(imagePath);
            }
            productDrawable = imageDrawable;
            imageView.setImageDrawable(imageDrawable);
        }else{
            if(subclassType.equals("ViewMerchandiseDetail"))
                photoImageView.setImageResource(R.drawable.no_photo);
        }
    }

    /**
     * Dispatches clicks on the form's entries by view id.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            case R.id.serial_no_stop_state_img://序列号管理开关
                // In edit mode the serial switch needs online mode.
                if(subclassType.equals("EditMerchandise")){
                    if(!BusiUtil.isOnlinePattern()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "当前为兼容模式，不能进行该操作", Toast.LENGTH_LONG);
                        return;
                    }
                }
                LinearLayout sn_manage_ll =  (LinearLayout) findViewById(R.id.sn_manage_ll);
                MenuView sn_manage = (MenuView) findViewById(R.id.sn_manage);
                // Switching on: multi-unit, decimal units, pending in/out bills and non-whole
                // stock each refuse at once. In edit mode the package-member query follows and its
                // reply continues the chain; on the add page the switch turns on here and opens
                // the warehouse screen.
                if(snManageState == 0){
                    if (isMultiUnit) {
                        alert("商品开启了多单位，无法开启序列号");
                        return;
                    }
                    //当商品的单位支持小数时不能开启序列号
                    if(isDecimal == 1){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "商品单位支持小数，无法开启序列号", Toast.LENGTH_LONG);
                        return;
                    }
                    //判断是否有待处理的出入库单
                    if(hasPendingIo){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                "该商品存在未处理完成的待出入库单据，无法启用序列号", Toast.LENGTH_LONG);
                        return;
                    }
                    //判断库存是否为整数
                    if(!areStocksIntegers()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "该商品当前库存不为整数，无法启用序列号", Toast.LENGTH_LONG);
                        return;
                    }
                    //若需要开启序列号管理的商品已经属于某个套件，则不能开启
                    if(subclassType.equals("EditMerchandise")){
                        try {
                            saleAndStorageBusiness.ifProductAsProductPackageMember(productId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else
                    {
                        if(canEnableSerialNo(null))
                        {
                            snManageState = 1;
                            sn_manage_ll.setVisibility(View.VISIBLE);
                            sn_manage.setVisibility(View.VISIBLE);
                            serialNoStateIcon.setImageResource(R.drawable.able);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                            sn_manage.setLabel("序列号管理");
                            initStockMenu.setLabel("期初库存");
                            // performClick opens the warehouse screen right after the switch turns
                            // on.
                            findViewById(R.id.sn_manage).performClick();
                        }
                    }
                    // This runs before any reply, so in edit mode the serial-detail reply makes
                    // its own rights check.
                    if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)){
                        sn_manage_ll.setVisibility(View.GONE);
                    }
                } else{
                    //如果该序列号商品已经被单据所引用，则不能取消
                    if(isSnMerchandise && isReferenced){
                        alert("该序列号商品已被业务单据引用，不允许关闭序列号");
                        return;
                    }
                    // Switching off: a saved product in edit mode asks for its serial list, and
                    // the reply turns serials off only when none is live; otherwise serials turn
                    // off here and the serial list is dropped.
                    try{
                        if(subclassType.equals("EditMerchandise") && StringUtil.isStringNotEmpty(productId)){

                            saleAndStorageBusiness.querySnList(productId, "", "", "", "", "", -2, -10);
                        }
                        else{
                            sn_manage.setLabel("序列号管理");
                            initStockMenu.setLabel("期初库存");
                            snManageState = 0;
                            sn_manage_ll.setVisibility(View.GONE);
                            serialNoStateIcon.setImageResource(R.drawable.unable);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            snJSONArray = null;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }break;
            case R.id.upload_image: // 上传图片
                // Detail mode opens the photo; the other modes offer the photo pad.
                if("ViewMerchandiseDetail".equals(subclassType)){
                    showProductImage(imagePath);
                }else{
                    showContextPad();
                }
                break;
            case R.id.sv_specification:
                    Intent intent = new Intent(this,OrderProductSpecificationActivity.class);
                    // Launch type 2 opens the specification screen read-only.
                    intent.putExtra("LaunchType",operationType == VIEW ? 2 : 1);
                    intent.putExtra("SpecificationEntity",specificationEntity);
                    startActivityForResult(intent, SPECIFICATION_REQUEST_CODE);
                break;
            case R.id.bar_code_btn://扫条形码
                Intent intent2 = new Intent(WiseActions.Scan_Action);
                intent2.putExtra("addProduct",true);
                intent2.putExtra("ScanHint", "请扫描商品 条形码");
                startActivityForResult(intent2, SCAN_BAR_CODE);
                break;
            case R.id.stop_state_img:
                // Re-enabling is allowed whenever stop rights exist; stopping in edit mode also
                // needs online mode.
                if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_STOP)){
                    if(productState==0){
                        productState = 1;
                        stopIcon.setImageResource(R.drawable.able);
                    }else{
                        if(subclassType.equals("EditMerchandise")){
                            if(!BusiUtil.isOnlinePattern()){
                                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,
                                        "当前为兼容模式，不能进行该操作", Toast.LENGTH_LONG);
                                return;
                            }
                        }
                        productState = 0;
                        stopIcon.setImageResource(R.drawable.unable);
                    }
                }else{
                    AndroidUtil.showToastMessage(baseContext,
                            "对不起,您无权进行该操作.", Toast.LENGTH_LONG);
                }break;
                        case R.id.delete_merchandise:
                            // Deleting needs online mode and a confirmation; the reply closes the
                            // form.
                            if(!BusiUtil.isOnlinePattern()){
                                showToastMessage("当前为兼容模式，该功能暂不可用");
                                return;
                            }
                            else
                            {
                                confirm("确定要删除当前的商品吗？", new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        try {
                                            saleAndStorageBusiness.removeMerchandise(state+"", productId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        case R.id.multi_property_state_img://多属性开关设置
                            SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
                            // The tip shows on the first click per user and account set, and the
                            // flag is stored right away.
                            if(sp.contains("IsFirstClickProperty" + propertyKeySuffix + UserLoginInfo.getInstances().getUserId())){
                                isFirstClickProperty = sp.getBoolean("IsFirstClickProperty" + propertyKeySuffix+ UserLoginInfo.getInstances().getUserId(),false);
                            }
                            if(isFirstClickProperty){
                                String topStr = "友情提醒服装等行业，一件衣服具有多种颜色、尺码等属性组合，此类商品建议先录入一种属性组合并使用右上角【保存并复制新增】功能快速复制添加。";
                                alert(topStr);
                            }
                            isFirstClickProperty = false;
                            getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit()
                                    .putBoolean("IsFirstClickProperty" + propertyKeySuffix+ UserLoginInfo.getInstances().getUserId(), isFirstClickProperty).commit();

                            SharedPreferences.Editor cacheValue = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit();
                            if (isPropertyOpen) {
                                isPropertyOpen = false;
                                multiPropertyIcon.setImageResource(R.drawable.unable);
                                propertyLayout.setVisibility(View.GONE);
                                cacheValue.putBoolean(PARAM_IsOpenProperty + propertyKeySuffix, false);
                                cacheValue.commit();
                            } else {
                                // The section can only open when property names exist.
                                if(propertyNameArray == null || propertyNameArray.length() == 0){
                                    AndroidUtil.showToastMessage(this,"请先在网页端设置属性",Toast.LENGTH_LONG);
                                }else{
                                    multiPropertyIcon.setImageResource(R.drawable.able);
                                    isPropertyOpen = true;
                                    cacheValue.putBoolean(PARAM_IsOpenProperty + propertyKeySuffix, true);
                                    cacheValue.commit();
                                }

                            }
                            break;
                        case R.id.product_class://商品分类
                            // The class picker gets the current class so it can mark it.
                            intent = new Intent();
                            intent.putExtra("ClassId", classId);
                            intent.putExtra("ClassName", className);
                            intent.putExtra("ActionType",2);
                            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
                            intent.setAction(WiseActions.ProductClassList_Action);
                            startActivityForResult(intent, SELECT_CLASS);
                            break;
                        case R.id.unit://单位选择
                            // The unit picker gets the current units plus the serial, decimal and
                            // reference state.
                            intent = new Intent();
                            intent.putExtra("IsMultiUnit",isMultiUnit);
                            intent.putExtra("MainUnitId",mainUnitId);
                            intent.putExtra("MainUnitName",unitName);
                            intent.putExtra("SNManage",snManageState);
                            intent.putExtra("IsDecimal",isDecimal);
                            // In multi-unit mode the vice unit ids come from viceUnitId1,
                            // viceUnitId2 and viceUnitId3, and Time1 to Time3 from
                            // viceUnitRatio1, viceUnitRatio2 and viceUnitRatio3. The unit screen reads
                            // them under these keys.
                            if(isMultiUnit){
                                intent.putExtra("ViceUnit1Id", viceUnitId1);
                                intent.putExtra("ViceUnit2Id", viceUnitId2);
                                intent.putExtra("ViceUnit3Id", viceUnitId3);
                                intent.putExtra("ViceUnitName1",viceUnitName1);
                                intent.putExtra("ViceUnitName2",viceUnitName2);
                                intent.putExtra("ViceUnitName3",viceUnitName3);
                                intent.putExtra("Time1", viceUnitRatio1);
                                intent.putExtra("Time2", viceUnitRatio2);
                                intent.putExtra("Time3", viceUnitRatio3);
                                if(subclassType.equals("ViewMerchandiseDetail"))
                                    intent.putExtra("IsShowDetail",true);
                            }
                            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
                            //商品已被单据引用时
                            if(isReferenced){
                                intent.putExtra("isReferenced",true);
                            }
                            intent.setAction(WiseActions.UnitSelectActivity_Action);
                            this.barCode = barCodeEdit.getText().toString();
                            startActivityForResult(intent, SELECT_UNIT);
                            break;
                        case R.id.manage_bar_code:
                            startBarCodeSave();
                            break;
                        case R.id.manage_price:
                            // On an add form the price screen needs a chosen unit first.
                            if(isAdd && unitJSONArray.length()<=0){
                                AndroidUtil.showToastMessage(this, "请先选择单位", Toast.LENGTH_SHORT);
                            }else{
                                showPriceManage();
                            }
                            break;
                        case R.id.sn_manage:
                            // Stock-count state 3 blocks initial data in edit mode; detail mode
                            // lists the serials; otherwise the warehouse screen opens with the
                            // current serial and stock data, unless a referenced product already
                            // had serials.
                            if(subclassType.equals("EditMerchandise") && state == 3){
                                AndroidUtil.showToastMessage(this,"当前为盘点状态，不允许修改期初信息", Toast.LENGTH_LONG);
                            }
                            else if(subclassType.equals("ViewMerchandiseDetail")){
                                intent = new Intent();
                                intent.setAction(WiseActions.ProductSnDetailList_Action);
                                intent.putExtra("ProductId", productId);
                                startActivity(intent);
                            }
                            else{
                                //如果该序列号商品已经被单据所引用，则不能补录
                                if(isSnMerchandise && isReferenced && subclassType.equals("EditMerchandise")){
                                    alert("该序列号商品被单据引用，无法补录/修改序列号\n若您的序列号有误，建议通过盘点功能修正。");
                                    return;
                                }
                                else
                                {
                                    intent = new Intent();
                                    intent.setAction(WiseActions.WarehouseSelectList_Action);
                                    intent.putExtra("ProductId",productId);
                                    intent.putExtra("IsReferenced", isReferenced);//当某个序列号商品被业务单据引用，则不可编辑序列号
                                    if(snWarehouseArray!=null && snWarehouseArray.length()>0)
                                        intent.putExtra("SNWarehouseList",snWarehouseArray.toString());
                                    intent.putExtra("UnitName",unitName);
                                    intent.putExtra("ClassType", subclassType);
                                    intent.putExtra("IsSNMerchandise", isSnMerchandise);
                                    //判断当前商品有无期初仓库信息
                                    if(warehouseInitStockArray!=null && warehouseInitStockArray.length()>0){
                                        intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                                    }
                                    if(baseInitStockArray!=null && baseInitStockArray.length()>0)
                                        intent.putExtra("InitCount",baseInitStockArray.toString());
                                    startActivityForResult(intent, INTENT_TO_SELECT_WAREHOUSE);
                                }
                            }
                            break;
                case R.id.init_value:
                    //未选择单位不可进行填写期初
                    if(operationType != VIEW && StringUtil.isStringEmpty(unitName)){
                        AndroidUtil.showToast("请先选择单位");
                        return;
                    }
                    if(subclassType.equals("EditMerchandise") && state == 3){
                        AndroidUtil.showToastMessage(this,"当前为盘点状态，不允许修改期初信息", Toast.LENGTH_LONG);
                    }
                    else
                    {
                        intent = new Intent();
                        intent.setAction(WiseActions.InputInitialValue_Action);
                        intent.putExtra("classType", subclassType);
                        intent.putExtra("unitName", unitName);
                        intent.putExtra("IsDecimal",isDecimal);
                        intent.putExtra("ClassType", subclassType);
                        intent.putExtra("snManageSelect",snManageState);
                        if(!subclassType.equals("ViewMerchandiseDetail")){
                            try {
                                // This passes copiedProductId as ProductId only when serial numbers
                                // are off and the first warehouse row has no WarehouseName.
                                // Otherwise the warehouse list and existing stock rows go along
                                // with the real productId.
                                if(snManageState==0 && warehouseInitStockArray!=null && warehouseInitStockArray.length()!=0 && !warehouseInitStockArray.getJSONObject(0).has("WarehouseName")
                                        && StringUtil.isStringNotEmpty(copiedProductId)){
                                    intent.putExtra("ProductId", copiedProductId);
                                }
                                else
                                {
                                    if(snWarehouseArray!=null && snWarehouseArray.length()>0)
                                        intent.putExtra("SNWarehouseList",snWarehouseArray.toString());

                                    if(warehouseInitStockArray!=null && warehouseInitStockArray.length()>0)
                                        intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                                    intent.putExtra("ProductId", productId);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else{
                            if(!subclassType.equals("ViewMerchandiseDetail") && warehouseInitStockArray!=null && warehouseInitStockArray.length()>0)
                                intent.putExtra("WarehouseInitStockArray",warehouseInitStockArray.toString());
                            intent.putExtra("ProductId", productId);
                        }
                        intent.putExtra("IsGuide",false);
                        startActivityForResult(intent, INTENT_TO_INPUT_INIT_VALUE);
                    }
                    break;
                case R.id.stock_warn:
                    //未选择单位不可进行填写库存预警
                    if(operationType != VIEW && StringUtil.isStringEmpty(unitName)){
                        AndroidUtil.showToast("请先选择单位");
                        return;
                    }
                    intent = new Intent();
                    intent.setAction(WiseActions.StockWarnValue_Action);
                    intent.putExtra("classType", subclassType);
                    intent.putExtra("unitName", unitName);
                    intent.putExtra("IsDecimal",isDecimal);
                    intent.putExtra("ClassType", subclassType);
                    intent.putExtra("IsGuide",false);
                    intent.putExtra("IsAllStockWarnSame",allStockWarnSame);
                    intent.putExtra("ProductId", productId);
                    // Existing warning rows go along except in detail mode.
                    if(warehouseStockWarnArray!=null && operationType!=VIEW && warehouseStockWarnArray.length()!=0)
                        intent.putExtra("WarehouseStockWarnArray",warehouseStockWarnArray.toString());
                    startActivityForResult(intent,STOCKWARN_REQUEST_CODE);
                    break;
        }

    }


        /**
         * True when every InitStock and ProductCount is a whole number, taken from the entered
         * initial-stock rows or, when there are none, the loaded ones; with neither it is true.
         */
        private boolean areStocksIntegers() {
            try {
                if (warehouseInitStockArray != null) {
                    for (int i = 0; i < warehouseInitStockArray.length(); i++) {
                        JSONObject jsonObject =warehouseInitStockArray.getJSONObject(i);
                        double initStock = jsonObject.getDouble("InitStock");
                        double productCount = jsonObject.getDouble("ProductCount");

                        if (!isIntegerValue(initStock) || !isIntegerValue(productCount)) {
                            return false;
                        }
                    }
                } else if (baseInitStockArray != null) {
                    for (int i = 0; i < baseInitStockArray.length(); i++) {
                        JSONObject jsonObject = baseInitStockArray.getJSONObject(i);
                        double initStock = jsonObject.getDouble("InitStock");
                        double productCount =  jsonObject.getDouble("ProductCount");

                        if (!isIntegerValue(initStock) || !isIntegerValue(productCount)) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * BigDecimal(double) holds the exact value, and equals compares value and scale: 3.0
         * becomes 3 and equals BigDecimal(3), while 2.5 differs from 2. A value beyond int range
         * never equals its cast, so it counts as not whole.
         */
        private boolean isIntegerValue(double value) {
            BigDecimal bd = new BigDecimal(value);
            return bd.equals(new BigDecimal((int) value)); // 检查是否为整数
        }



    /**
     * With state 3 the account set is locked by a stock count; users with inventory rights may go
     * to the count list, and every choice closes this form.
     */
    private void checkInventoryLock() {
        if(3 == state){
            if(BusiUtil.getInventoryPerm()){
                DialogInterface.OnClickListener gotoListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        Intent intent = new Intent();
                        intent.setAction(WiseActions.InventoryCountsList_Action);
                        startActivity(intent);
                        finish();
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        finish();
                    }
                };
                confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。","去解锁","取消",gotoListener,cancelListener);
            }else{
                DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        baseAct.finish();
                    }
                };
                alert("当前账套为锁定状态，不能进行该操作",sureListener);
            }
        }
    }


    /**
     * 增加传感器事件
     */
    @Override
    protected void onResume() {
        // The shake sensor listens only while the screen is in front: registered here, removed in
        // onStop.
        super.onResume();
        //加速度传感器
        if (sensorManager != null) {
            //注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 停止时解除传感器监听
     */
    @Override
    protected void onStop() {
        super.onStop();
        //解除注册
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }


	// 1 = add, 2 = edit, 3 = detail, 4 = copy
	public void shakeAction() {
        // Opens help for the current mode; an operationType outside 1 to 4 opens it without a
        // module.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(1 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        } else if(2 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Edit);
        }else if(3 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Detail);
        }else if(4 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Copy);
        }
 		startActivity(intent);
 	}
	/**
	 * Focuses the field, puts the caret at the end of its text and asks for the keyboard.
	 */
	private void focusEditTextWithKeyboard(FormEditText et) {
	    et.requestFocus();
	    Selection.setSelection(et.getTxtValue().getText(),
	                                et.getTxtValue().length());
	    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
	                                   showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/** Warehouses picked for the product's initial stock; static like unitJSONArray, cleared on leaving. */
	public static JSONArray warehouseArray = null;

	/** True while the screen adds a new product (classType "AddMerchandise" or none). */
	private boolean isAddPage() {
		return subclassType.equals("AddMerchandise");
	}

	/** The unit screen's answer on the add page: the chosen main and vice units. */
	private void handleAddPageIntent(Intent data) {
		applyUnitResult(data);
	}

	/** Shows the product's units (unitJSONArray) on the detail page. */
	private void refreshUnitInfo() {
		applyUnitJsonData();
	}

	/** Opens the price management of the product's units. */
	private void showPriceManage() {
		openPriceEditor();
	}
}
