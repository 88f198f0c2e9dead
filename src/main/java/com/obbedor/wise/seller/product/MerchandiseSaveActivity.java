/*
 * Runs one Android screen that adds, edits, shows or copies a product: name, code, class, units
 * with prices and barcodes, properties, photo, per-warehouse initial stock, stock warnings and
 * serial numbers. onCreate binds views through getAllViews, then initData picks the mode from the
 * classType extra and sends server requests. Server answers come back through handle, dispatched
 * by action name, and child screens come back through onActivityResult, keyed by request code;
 * both write shared fields, some of them static. saveMerchandise validates, builds the unit,
 * serial and stock arrays and submits them, and the save answer then finishes, resets or copies as
 * saveMode says.
 */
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
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.PinYin;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import org.json.JSONObject;
import android.Manifest;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.product.order.OrderProductPriceActivity;
import android.content.SharedPreferences;
import com.obbedor.app.core.common.APPConstants;
import android.view.inputmethod.InputMethodManager;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import java.util.Date;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.validator.Validator;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.product.order.OrderProductSpecificationActivity;
import java.math.BigDecimal;
import com.obbedor.app.core.common.DoubleUtil;

/**
 * Listens for clicks on most rows itself (see onClick, which switches on view id) and receives
 * image download results through imageLoaded. One instance serves all four page modes; mode
 * changes happen in place by rewriting the title bar buttons and the enabled state of the views,
 * not by starting a new screen.
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback {
    // 变量声明
    public final static int PROPERTY1 = 0;// 选择属性1
    /**
     * PROPERTY1 to PROPERTY5 hold 0 to 4, the same values the property pickers pass as request
     * codes; onActivityResult compares requestCode against the literals 0 to 4 rather than these
     * names, so keep the two in step if either changes.
     */
    public final static int PROPERTY2 = 1;// 选择属性2
    public final static int PROPERTY3 = 2;// 选择属性3
    public final static int PROPERTY4 = 3;// 选择属性4
    public final static int PROPERTY5 = 4;// 选择属性5

    /**
     * Request codes for the warehouse-select, initial-value, barcode, specification and
     * stock-warning screens. onActivityResult tests the literals 15, 16, 17, 18 and 19, so these
     * constants document the codes rather than being read there.
     */
    public final static int INTENT_TO_SELECT_WAREHOUSE = 15;// 跳转到仓库选择界面
    public final static int INTENT_TO_INPUT_INIT_VALUE = 16;// 跳转到期初值输入界面

    /**
     * Matches the literal 17 used by openBarCodeSave and by the barcode branch of
     * onActivityResult.
     */
    public final static int INTENT_TO_INPUT_BARCODE = 17;

    public final static int SPECIFICATION_REQUEST_CODE = 18;// 规格设置
    public final static int STOCKWARN_REQUEST_CODE = 19;// 库存预警


    /**
     * Property name list from the server, set in initPropertyNameList. Entry i labels dropdown i,
     * and the selectPropertyN handlers read ColumnName from index N-1. Being static, it outlives
     * this screen and is visible to any other class that reads it.
     */
    public static JSONArray propertyNameArray = null;// 保存属性与属性项名称的JSON数组
    /**
     * Holds the same text that the property switch handler spells out literally and joins with
     * productKey and the user id to build its first-click preference key.
     */
    private final String firstClickPropertyKey = "IsFirstClickProperty";//第一次打开属性设置界面
    /**
     * Static, so every instance and any other class share it. onCreate clears it, initData sets it
     * true only for the AddMerchandise mode, and the copy button and save-and-new path set it true
     * again.
     */
    public static boolean isAdd;// 如果为修改，标记为false
    /**
     * Prefix of the SharedPreferences key for the property switch; it is joined with productKey,
     * so each user and account pair remembers its own on or off setting.
     */
    public static String PARAM_IsOpenProperty = "IsOpenProperty";

    /**
     * Barcode text captured when the unit picker opens. If units come back on an add page it is
     * copied into the first unit row; it is also sent to the barcode screen as tiaoCode and
     * emptied once that screen returns.
     */
    private String barCode = "";// 存储商品条形码

    /**
     * Menu id used for every permission lookup on this screen (view, add/edit, delete, stop,
     * initial stock).
     */
    private String menuId = "140101";

    /**
     * Set by the barcode text watcher on each focused edit and by a successful save; cleared after
     * a barcode lookup is sent. A lookup on focus loss happens only while it is true, so retyping
     * the same code does not query twice.
     */
    private boolean isBarCodeChanged = true;

    /**
     * Set when the initial-stock screen returns a result; validateInput uses it to choose which
     * toast explains a serial-count mismatch, and the save-and-copy path clears it.
     */
    private boolean hasChanged = false;

    // 页面控件声明
    private TitleBarView titleBar = null;
    private FormEditText nameEdit = null;
    private FormEditText formEdit;
    private EditText barCodeEditText = null;
    private ImageView photoView = null;
    private ImageView serialNoStopStateImage = null;
    /**
     * Read by the save answer in handle: 0 saves and leaves (or opens the finished screen), 1
     * saves and opens a blank add form, 2 saves and keeps the form as a copy.
     */
    int saveMode = 0;

    private DropDownView classDropDown = null;
    private DropDownView unitDropDown = null;
    /**
     * Per-warehouse serial data: each object carries WarehouseId, BranchId, SnList, SNCount and,
     * from some sources, ProductCount, InitStock and names. It comes from the serial detail query,
     * from the warehouse-select screen, and is patched when a serial list returns.
     */
    JSONArray classList = null;

    private DropDownView barCodeDropDown = null;
    private DropDownView categoryDropDown = null;
    private DropDownView initStockView = null;
    /**
     * Bound to the stock_warn row; refreshStockAlertView writes the low/high warning summary into
     * it.
     */
    private DropDownView initCostView = null;// 库存不足报警/积压报警
    private DropDownView firstPropertyDropDown = null;
    private DropDownView propertyTwoView = null;
    private DropDownView customProperty1View = null;
    private DropDownView customProperty2View = null;
    private DropDownView customProperty3View = null;
    /**
     * Shows whether properties are switched on; setDetailPage hides it in favour of a text label,
     * enableEditing shows it again.
     */
    private ImageView multiPropertyStateImage = null;

    private DropDownView specificationView;// 规格

    /**
     * Delete row; hidden whenever the user lacks delete permission, checked again each time the
     * screen enters edit mode.
     */
    private LinearLayout deleteLayout = null;
    private LinearLayout propertyLayout = null;

    private LinearLayout notMultiUnitPriceLayout = null;
    private LinearLayout barcodeLayout = null;
    private LinearLayout managePriceLayout = null;
    private LinearLayout multiUnitBarCodeLayout = null;
    private ImageView stopStateImage = null;

    /**
     * Becomes true once the photo option panel window has been added to the window manager.
     */
    private boolean isInitialized = false;

    /**
     * Values 7 to 14 mirror the literals used in onActivityResult: 8 camera, 9 gallery, 10 crop,
     * 11 class, 12 unit, 13 scan. A result code of 7 makes onActivityResult return before any
     * branch runs, apart from the unit-picker 12/2 case handled first.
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
    /**
     * True while the photo option panel is on screen; the back key then hides the panel and clears
     * the flag instead of leaving the page.
     */
    private boolean isPriceLocked = false;

    /**
     * The barcode last sent to the lookup; a lookup is skipped when the field still holds this
     * exact code, so switching focus back and forth does not repeat the request.
     */
    private String baseInfoText = "";

    /**
     * True after a barcode lookup found an existing product and filled unitName without a unit
     * list. saveMerchandise then builds a one-row unit array from unitName with an empty UnitId.
     * Choosing a unit or pressing the clean button clears it.
     */
    private boolean hasNoUnit = false;
    /**
     * "1" after autofill from a barcode lookup, "0" after the user clears it; sent with barCodeId
     * to UpdateBarCodeHot after a save or on clearing.
     */
    private String barCodeHotFlag = "";

    /**
     * Single-row unit array built by saveMerchandise for the autofill case; it then replaces
     * unitJSONArray.
     */
    private JSONArray newUnitArray = null;

    /**
     * Index into classList of the warehouse whose serial list returns with request code 900.
     */
    int currentTabIndex = 0;

    private View contentPadView;

    /**
     * Bitmap from the crop step, later replaced in imageLoaded and written to the photo cache by
     * savePhotoToCache.
     */
    private Bitmap productBitmap = null;

    /**
     * Product class id and name; set from the class picker, the default class query or the loaded
     * detail, and sent to the server on save.
     */
    private String classId = "";
    private String className = "";// 存货类别名称

    /**
     * True when the unit picker or the loaded detail gives more than one unit; it switches price
     * and barcode editing to the per-unit screens and blocks serial management.
     */
    private boolean multiUnit = false;// 商品是否多单位,默认关闭

    // 页面显示的字段
    private String mainUnitId = "";// 计量单位ID
    /**
     * Together with lowestPriceText and productNo, this holds the id of vice unit 1 (then 2 and
     * 3), filled by loadUnitsFromIntent and restoreUnitDisplay and sent back to the unit picker as
     * ViceUnit1Id to ViceUnit3Id.
     */
    private String productForm = "";
    private String lowestPriceText = "";
    private String productNo = "";// 商品编号
    private String unitName = "";// 计量单位名称
    private String viceUnitName1 = "";
    private String viceUnitName2 = "";
    private String viceUnitName3 = "";
    /**
     * These three are sent to the unit picker as Time1, Time2 and Time3 and zeroed by resetState.
     */
    private double purchasePrice = 0;
    private double wholesalePrice = 0;
    private double lowestSalePrice = 0;// 最低售价
    /**
     * 1 means enabled, 0 disabled; toggled by the stop switch, and validateInput refuses to save 0
     * while the product has pending stock-in/out bills.
     */
    private int productState = 1;// 运营状态

    /**
     * These five hold the selected value ids of properties 1 to 5 and are sent to addMerchandise
     * in that order; customPropertyName is the Property1 id, not a name.
     */
    private String customPropertyName = "";
    private String propertyValue2 = "";
    private String propertyValue3 = "";
    private String fourthPropertyId = "";
    private String fifthPropertyId = "";

    /**
     * Empty for a new product; queryDetailPage reads it from the ProductId extra, and copy or
     * reset clears it so the save creates a new record.
     */
    private String productId = "";
    /**
     * Id of the product being copied, kept only when it had no serial management. The
     * initial-value screen is given this id when detailArray rows lack a WarehouseName, so that
     * screen can fetch the source stock itself.
     */
    private String copiedProductId = "";

    /**
     * 0 when serial numbers are off for this product, 1 when on; read by nearly every stock and
     * serial path.
     */
    private int snManageState = 0;

    /**
     * MD5 of user id plus account id, computed in initData. If hashing throws, the plain
     * concatenation stays in place and is still used as the key suffix.
     */
    private String productKey = "";

    /**
     * camera/crop.jpg under external storage; the crop screen writes its output here and request
     * code 10 decodes it.
     */
    private Uri cropImageUri = null;

    /**
     * Code pattern from the server or the loaded product code. buildBillNo swaps its "_FL_" part
     * for the class initials.
     */
    private String billNo = ""; //商品编码
    private TextView productNoView = null; //商品编码

    /**
     * Fallback pattern for buildBillNo when billNo is empty.
     */
    private String defaultBillNo = "";

    /**
     * True during copy-and-add. initBusiNo then builds the code from the class name, and the
     * bill-number answer skips the default-class query so the copied class is kept.
     */
    private boolean isCopyMode = false;

    // 图片下载器引用
    AsyncImageLoader imageLoader = null;
    /**
     * Drawable returned by the image loader; imageLoaded and setDetailPage use the separate
     * defaultDrawable field for display decisions.
     */
    Drawable productDrawable = null;
    /**
     * Server URL of the product photo; empty means no photo. It is sent on save, cleared by copy,
     * reset and the clear option.
     */
    String imageUrl = "";

    /**
     * Set when an upload returns a URL; the next successful imageLoaded call converts and caches
     * that image once and then clears it.
     */
    private boolean isPendingImage = false;

    /**
     * Guard against a double submit: saveMerchandise sets it just before addMerchandise and
     * returns early if it is already set. handle clears it on the save success answer and on any
     * failed answer.
     */
    private boolean isPropertyChanged = false;
    /**
     * Whether bills already reference this product, from isRefByBills. When true, serial counts
     * are checked against stock and serial management cannot be switched off or edited.
     */
    private boolean isReferenced = false;
    /**
     * Five property dropdowns in the order built by initDropDownList; index i serves property i.
     */
    List<DropDownView> dropDownViews = null;

    /**
     * Initial stock rows used when detailArray is empty: refreshInitStockView, hasIntegerStock,
     * the unit check and the price lookup fall back to it.
     */
    JSONArray defaultInitStockArray = null;
    /**
     * Static so the initial-stock screens can share it; it tells isSnCountMatched that stock was
     * edited in this session. initData, the copy paths and resetState clear it.
     */
    public static boolean hasEditedInitStock;
    /**
     * True when the product sits on a stock-in/out bill still waiting; blocks turning on serials
     * and saving a disabled product.
     */
    private boolean hasPendingIo = false;
    /**
     * Set only from the loaded detail, so it reflects the stored product rather than the switch on
     * screen.
     */
    private boolean isSnManaged = false;

    private boolean isSpecChanged = false;
    /**
     * Per-warehouse stock from the stock detail answer, with stopped warehouses removed;
     * isSnCountMatched compares its StockCount with each warehouse's SNCount.
     */
    private JSONArray stockArray;
    /**
     * Per-warehouse counts from getProductCountInEveryWarehouseByProductId; for referenced serial
     * products, getOriginalInitStock takes InitStock from here.
     */
    private JSONArray originalStockArray;
    /**
     * Specification text plus up to five id/name pairs; rebuilt from the specification screen or
     * the loaded detail, and its toString is what the row shows.
     */
    private OrderProductSpecificationEntity specificationEntity = new OrderProductSpecificationEntity();
    /**
     * Unit rows, index 0 being the main unit. Fields used here: UnitId, UnitName, UnitRatio,
     * IsMainUnit, IsDecimal, BarCode, SalePrice, PFPrice, LowerPrice, BuyPrice and ClientPFPrice1
     * to 3. Static, so initData and onDestroy replace it to stop units leaking between screens.
     */
    public static JSONArray unitJSONArray;// 计量单位

    /**
     * Static flag meaning the warehouse-select screen has been opened; with hasEditedInitStock it
     * selects the stricter branch of isSnCountMatched.
     */
    public static boolean hasStartWarehouseSelectActivity;

    /**
     * shakeAction picks the help page by this value, and the refresh methods treat 3 as read-only.
     */
    private int pageMode = 1; // 页面模式　１：添加　２：编辑　３：查看　４：复制新增

    /**
     * Per-warehouse initial stock rows (WarehouseId, BranchId, InitStock, InitPrice, InitAmt,
     * sometimes ProductCount and names). Replaced by the initial-value screen, built from
     * classList before saving serial products, and sent with the save.
     */
    JSONArray detailArray = null;
    /**
     * Declared alongside detailArray; the shown code never reads it.
     */
    JSONArray resultArray = null;
    int selectedIndex = 0;

    /**
     * Created in initData with this screen as owner; its answers are matched by action name in
     * handle.
     */
    SaleAndStorageBusiness saleAndStorageBusiness = null;

    private boolean isFirstLoad = true;
    private String inputText = "";
    private boolean isEditable = true;

    /**
     * Main-unit price holder filled by openPriceActivity and fillUnitEntities before the price
     * screen opens.
     */
    private UnitEntity mainUnitEntity = new UnitEntity();
    private UnitEntity viceUnitEntity1 = new UnitEntity();
    private UnitEntity viceUnitEntity2 = new UnitEntity();
    private UnitEntity viceUnitEntity3 = new UnitEntity();

    private double salePrice = 0.0;

    /**
     * Compresses at JPEG quality 70 into memory and Base64-encodes with the DEFAULT flag, which
     * breaks the text into lines; the result is what uploadProductPhoto receives.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bStream);
        byte[] bytes = bStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Receives messages from the shake listener created in onCreate; only what == 10 matters, and
     * the help page opens only while it is not already open.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!IsOpenHelpPage) {
                    shakeAction();//摇一摇
                }
            }

        }
    };

    /**
     * Order matters: the shake listener must exist before onResume registers it, the layout must
     * be set before getAllViews finds views, and getAllViews must run before initData, which
     * writes into those views. isAdd is cleared first so initData sets it afresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener posts to handler. Only message 10 leads to shakeAction, and only while the
        // help page is closed.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.merchandise_save);
        isAdd = false;
        getAllViews();
        initData();
    }

    /**
     * Whether the property switch is pressed for the first time; the saved preference overrides
     * it, and after the first press the tip never shows again for that key.
     */
    private boolean isFirstPropertyClick = true;

    /**
     * Finds and wires every view of the current layout. resetState calls it again after
     * setContentView, because the new layout has new view objects and the old references would
     * point at detached views.
     */
    public void getAllViews() {
        deleteLayout = (LinearLayout) findViewById(R.id.delete_merchandise);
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

        // The barcode field starts without a cursor; the touch handler turns it on and returns
        // false so the touch still reaches the field for focus and selection.
        barCodeEditText.setCursorVisible(false);
        barCodeEditText.setOnTouchListener((view, event) -> onBarCodeTouch(view, event));

        // notMultiUnitPriceLayout holds the inline price fields; barcodeLayout and
        // multiUnitBarCodeLayout swap when the unit count changes.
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

        // Both the switch image and the MenuView below route to onClick, which tells them apart by
        // id.
        findViewById(R.id.serial_no_stop_state_img).setOnClickListener(this);

        findViewById(R.id.sn_manage).setOnClickListener(this);
        ((MenuView) findViewById(R.id.sn_manage)).setTipsLeftVisible();
        ((MenuView) findViewById(R.id.sn_manage)).initLabel((float) 2.1);

        // The barcode summary row; clicking it opens the per-unit barcode screen through
        // openBarCodeSave.
        barCodeDropDown = (DropDownView) findViewById(R.id.manage_bar_code);
        barCodeDropDown.setOnClickListener(this);
        findViewById(R.id.manage_bar_code).setOnClickListener(this);

        multiPropertyStateImage.setOnClickListener(this);
        stopStateImage.setOnClickListener(this);

        // Despite its field name this is the price summary row (manage_price); refreshPriceText
        // writes its text.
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

        // The price summary row is shown by default and the inline price layout hidden;
        // loadUnitsFromIntent may change both once units are chosen.
        managePriceLayout.setVisibility(View.VISIBLE);
        notMultiUnitPriceLayout.setVisibility(View.GONE);

        // Product type 2 uses a free-text form field instead of the specification picker and hides
        // the property line; saveMerchandise reads that field for the same reason.
        if (2 == BusiUtil.getProductType()) {
            findViewById(R.id.all_property_line).setVisibility(View.GONE);
            productFormEdit.setVisibility(View.VISIBLE);
            specificationView.setVisibility(View.GONE);
        }

        // Back button on the title bar follows the same rule as the hardware back key in
        // onKeyDown.
        titleBar.setBtnLeftOnClickListener(view -> handleBackClick(view));
    }

    /**
     * Declared after getAllViews but assigned there; field order does not matter in Java.
     */
    private FormEditText salePriceEdit = null;
    private FormEditText productFormEdit = null;

    // 触摸条码输入框时显示光标
    private boolean onBarCodeTouch(View view, MotionEvent event) {
        // The cursor stays visible for the rest of the screen's life once the field is touched.
        barCodeEditText.setCursorVisible(true);
        // false leaves the event unconsumed, so the EditText still handles the touch normally.
        return false;
    }

    /**
     * In view mode nothing can be lost, so it finishes at once; otherwise the user must confirm
     * leaving unsaved data.
     */
    private void handleBackClick(View view) {
        if (subclassType.equals("ViewMerchandiseDetail")) {
            finish();
        } else {
            confirm(getResources().getString(R.string.data_no_save_tip), "确认", "取消", (di,
                                                                                      i) -> finishActivity(di, i), (di,
                                                                                                                i) -> dismissConfirmDialog(di, i));
        }
    }

    /**
     * Closes only the dialog; the screen stays open.
     */
    private static void dismissConfirmDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * Called from the confirm dialog; closing the screen drops whatever was entered.
     */
    private void finishActivity(DialogInterface di, int i) {
        finish();
    }

    /**
     * Sets up the page for its mode. It is called from onCreate and again from resetState, so
     * everything here must be safe to rerun on a fresh layout; it also registers the barcode
     * listeners each time.
     */
    public void initData() {
        // The key is user id plus account id; MD5 turns it into a fixed-length suffix for
        // preference keys.
        productKey = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
        try {
            productKey = MD5.md5(productKey);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Mode comes from the classType extra; without it the page is an add page. isAdd is true
        // only for AddMerchandise, so ViewMerchandiseDetail and any other value start as
        // not-adding.
        if ((getIntent().hasExtra("classType"))) {
            subclassType = getIntent().getStringExtra("classType");
            isAdd = subclassType.equals("AddMerchandise");
        } else {
            subclassType = "AddMerchandise";
            isAdd = true;
        }
        // Defaults to allowed; the CanOperate extra below can turn off the edit and copy buttons.
        boolean canOperate = true;

        // 适应拍照后图片存储路径
        File cameraFile = new File(Environment.getExternalStorageDirectory().toString()
                + File.separator + "camera");
        // The crop step writes into this folder, so it is created up front; mkdir's result is not
        // checked.
        if (!cameraFile.exists()) {
            cameraFile.mkdir();
        }
        // Fixed file name: each crop overwrites the previous one.
        cropImageUri = Uri.fromFile(new File(cameraFile, "crop.jpg"));

        // Fresh array because the static field may still hold units from an earlier screen.
        unitJSONArray = new JSONArray();

        // Must follow getAllViews, since it collects the property views found there.
        initDropDownList();

        // Created before any query below, all of which go through it.
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        // The account state answer reaches getSOBState through handle and lands in state; state 3
        // later blocks initial-stock edits and triggers the unlock prompt.
        querySOBState();//检查状态（账套）
        // Absent extra keeps canOperate true.
        if (getIntent().hasExtra("CanOperate")) {
            canOperate = getIntent().getBooleanExtra("CanOperate", true);
        }

        // View mode: without view permission a toast is shown and finish is requested, but the
        // rest of this method still runs.
        if (subclassType.equals("ViewMerchandiseDetail")) {
            if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
                AndroidUtil.showToastMessage(baseContext,
                        getResources().getString(R.string.no_perm), 1);
                finish();
            }

            // pageMode 3 makes the refresh methods render read-only text and disable empty rows.
            pageMode = 3;
            titleBar.setTitle("商品详细");

            // Edit button appears only with add/edit permission and when the caller allows
            // operations.
            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate) {
                titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // A global flag blocks editing for the whole account; the button then only
                        // shows a toast.
                        if (!LoginActivity.IsCanEditData) {
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources()
                                    .getString(R.string.balance_sob_no_edit), 0);
                            return;
                        }
                        Log.d("MerchandiseSaveActivity", "onClick: " + detailArray + "");
                        // Runs first so a locked account offers unlocking or leaves before the
                        // form is switched to editing.
                        confirmUnlock();
                        // The switch to edit mode happens in place: mode text, title, delete row,
                        // save button and more menu are replaced, then fields are unlocked and
                        // summaries redrawn.
                        subclassType = "EditMerchandise";
                        deleteLayout.setVisibility(View.VISIBLE);
                        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
                            deleteLayout.setVisibility(View.GONE);
                        }
                        titleBar.setTitle("编辑商品");
                        pageMode = 2;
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
                        // isAdd is false here, so initSaveMenu adds the more menu with
                        // save-and-new and save-and-copy.
                        initSaveMenu();

                        // Requests stock data for this product; a JSONException is only printed.
                        updateInitValueVisibility();
                        try {
                            new SalesProfitBusiness(MerchandiseSaveActivity.this)
                                    .queryProductStockSpreadList(productId, "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // enableEditing reads the loaded units and serial state, so it must follow
                        // setDetailPage, which filled them.
                        enableEditing();
                        refreshStockAlertView();
                        refreshPriceText();
                        refreshBarCodeText();
                        refreshInitStockView();
                        Log.d("MerchandiseSaveActivity", "onClick: " + detailArray + "");

                        // Puts the cursor at the end of nameEdit and raises the keyboard.
                        focusAndShowKeyboard(nameEdit);
                    }
                }, "编辑商品");
            }

            if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && canOperate) {
                // Copy button: turns the shown product into an unsaved add form that keeps the
                // entered values.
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
                            // Only a product without serial management keeps its source id and its
                            // initial stock; copyEditInitStock must run here, before
                            // defaultInitStockArray is cleared below, because it reads that array.
                            copiedProductId = productId;
                            copyEditInitStock();
                        }
                        // Clears everything tied to the old record so the save creates a new
                        // product instead of updating the old one.
                        detailArray = null;
                        productId = "";
                        hasPendingIo = false;
                        hasStartWarehouseSelectActivity = false;
                        hasEditedInitStock = false;
                        isReferenced = false;
                        defaultInitStockArray = null;
                        classList = null;
                        snJSONArray = null;
                        // Set before queryBillNo so the bill-number answer builds the code from
                        // the class name and skips the default class.
                        isCopyMode = true;
                        productState = 1;
                        queryBillNo();
                        // From here the page behaves as an add page; the save answer treats it as
                        // adding too.
                        subclassType = "AddMerchandise";
                        isAdd = true;
                        enableEditing();
                        titleBar.setTitle("复制新增商品");
                        findViewById(R.id.stop_product_line).setVisibility(View.GONE);
                        findViewById(R.id.stop_line).setVisibility(View.GONE);
                        // An expired merchant sees the timeout dialog unless the product type is
                        // 2.
                        if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2) {
                            // 如果商户过期
                            showTimeoutDialog();
                        }

                        // pageMode 4 picks the copy help page and stops loadDefaultClass from
                        // replacing the class.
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
                        // The photo is not copied; the new product starts without an image.
                        imageUrl = "";// 图片重置
                        photoView.setImageResource(R.drawable.default_upload_photo);
                        initSaveMenu();
                        // Stock data is requested for the source product.
                        try {
                            new SalesProfitBusiness(MerchandiseSaveActivity.this)
                                    .queryProductStockSpreadList(copiedProductId, "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Without initial-stock permission the initial-value and serial rows are
                        // hidden.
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
            // Property names and the serial setting are loaded in every mode shown here.
            queryPropertyList();
            // The ACT_Config_Sn answer calls queryDetailPage in view mode, so the product detail
            // loads only after the serial setting is known.
            queryIsOpenSn();
        }
        // 业务类型为添加
        else if (subclassType.equals("AddMerchandise")) {
            // Add mode: no stop switch row, save button only, new code and default class
            // requested.
            pageMode = 1;
            titleBar.setTitle("新增商品");
            findViewById(R.id.stop_product_line).setVisibility(View.GONE);
            findViewById(R.id.stop_line).setVisibility(View.GONE);
            if (UserLoginInfo.getInstances().getIsDeadLine() && BusiUtil.getProductType() != 2) {
                // 如果商户过期
                showTimeoutDialog();
            }
            // The save button always starts a plain save (saveMode 0).
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                    view -> onSaveClick(view), "保存");
            // Returns at once for a plain add page unless the caller came from product selection.
            initSaveMenu();
            queryPropertyList();
            queryIsOpenSn();

            // The bill-number answer also triggers querySystemAllDefault when not copying, which
            // fills the default class.
            queryBillNo();
            // Hides each price row the user has no permission for.
            updatePriceVisibility();
        }

        // Makes the product name text bold.
        nameEdit.setTxtSizeBold();

        // 文本输入过滤，如果输过50位，自动清除超过字样
        barCodeEditText.addTextChangedListener(new TextWatcher() {
            // Reacts only to user edits: a disabled or unfocused field (text set by code) is
            // ignored. Over 50 characters the text is cut to 50 and the cursor restored; for
            // example pasting 55 characters with the cursor at 55 leaves 50 characters and the
            // cursor at 50. The setText call re-enters this method with exactly 50 characters, so
            // it does not loop.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Programmatic updates while the field is disabled or unfocused do not mark the
                // barcode as changed.
                if (barCodeEditText.isEnabled()) {
                    if (barCodeEditText.isFocused()) {
                        isBarCodeChanged = true;
                        LogUtil.d("addTextChangedListener", "" + isBarCodeChanged);
                        Editable editable = barCodeEditText.getText();
                        // Length is read from the field again, so the check covers pasted text as
                        // well as typing.
                        if (barCodeEditText.getText().length() > 50) {
                            Toast toast = Toast.makeText(MerchandiseSaveActivity.this, "你输入的字数已经超过了限制！",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                                VdsAgent.showToast((Toast) toast);
                            }
                            // Cursor position is saved before setText resets the selection.
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            String str = editable.toString();
                            // 截取新字符串
                            String newStr = str.substring(0, 50);
                            // setText fires this watcher again, but with 50 characters the check
                            // fails and nothing more happens.
                            barCodeEditText.setText(newStr);
                            editable = barCodeEditText.getText();

                            // 新字符串的长度
                            int newLen = editable.length();
                            // 旧光标位置超过字符串长度
                            if (selEndIndex > newLen) {
                                // A cursor past the new end is moved to the end.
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

        // Applies the initial-stock permission to the initial-value and serial rows.
        updateInitValueVisibility();
        // Both static flags are cleared, since they describe edits in this screen only.
        hasStartWarehouseSelectActivity = false;
        hasEditedInitStock = false;

        // Losing focus on the barcode field may trigger a product lookup by barcode.
        barCodeEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> onBarcodeFocusChanged(v, hasFocus));
    }





    /**
     * Shows property 2; index 1 of dropDownViews and request code 1.
     */
    private DropDownView categoryView;
    /**
     * Shows property 3; index 2 of dropDownViews and request code 2.
     */
    private DropDownView brandView;



    /**
     * Shows the product code; saveMerchandise reads the code from here.
     */
    private TextView billNoTextView;












    /**
     * Name field read on save and filled by barcode autofill and the loaded detail.
     */
    private FormEditText nameEdit2;














    /**
     * 1 lets counts be fractional. Serial management refuses a value of 1, and a unit whose
     * IsDecimal is not 1 is refused while the existing initial stock has a fraction.
     */
    int isDecimal;

    /**
     * Second handler field; the shake listener in onCreate is built from the anonymous handler
     * created above.
     */
    Handler handler;


    /**
     * Last drawable loaded for the product; enableEditing shows the upload placeholder only while
     * it is null.
     */
    Drawable defaultDrawable;

    /**
     * One row per warehouse with LowerStock and HighStock; comes from the detail or the
     * stock-warning screen and is sent with the save.
     */
    JSONArray warehouseStockWarnArray;//库存提醒json数组

    /**
     * Whether every warehouse uses the same warning limits; set by the stock-warning screen and
     * recomputed in view mode by isStockAlertUniform.
     */
    private boolean allStockWarnSame;





    /**
     * Plain save from the add-mode title button.
     */
    private void onSaveClick(View v)
    {
        saveMode = 0;
        saveMerchandise();
    }

    // 条码输入框失去焦点时按条码查询商品
    private void onBarCodeFocusChange(View view, boolean hasFocus)
    {
        // Looks up the barcode only when all hold: focus lost, field not empty, text changed since
        // the last lookup, name, form (or "无") and sale price still empty, and the code differs
        // from the last looked-up one. So autofill never overwrites data the user already typed.
        if (!hasFocus && StringUtil.isStringNotEmpty(barCodeEditText.getText().toString()) && isBarCodeChanged
                && StringUtil.isStringEmpty(nameEdit2.getText())
                && (StringUtil.isStringEmpty(productFormEdit.getText()) || productFormEdit.getText().equals("无"))
                && StringUtil.isStringEmpty(salePriceEdit.getText())
                && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
        {
            try
            {
                saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                // Recorded as soon as the request is sent, not when the answer arrives.
                baseInfoText = barCodeEditText.getText().toString();
                isBarCodeChanged = false;//查询后，重置状态
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for the next product code for this contact and account; the answer is handled in handle
     * and passed to initBusiNo.
     */
    private void queryBillNo()
    {
        String contactId = UserLoginInfo.getInstances().getContactId();
        String sobId = UserLoginInfo.getInstances().getSobId();
        try
        {
            // Any JSONException while building the request is only printed.
            saleAndStorageBusiness.queryBillNoByType(
                    CommonBusiness.SetType_AddMerchandise, contactId, sobId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the code pattern; in copy mode the class initials are put into it, otherwise it is
     * shown unchanged.
     */
    public void initBusiNo(BusinessData busiData) throws JSONException
    {
        // A missing Data object or BillNo throws JSONException to the caller, which prints it.
        JSONObject busiObj = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
        billNo = busiObj.getString(PurchasedModifyDataAdapter.PARAM_BillNo);
        if (isCopyMode)
        {
            billNoTextView.setText(buildBillNo(className));
        }
        else {
            billNoTextView.setText(billNo);
        }
    }

    // 初始化保存菜单
    private void initSaveMenu()
    {
        // A plain add page gets no more menu; every other page, and an add page opened from
        // product selection, gets save-and-new and save-and-copy.
        if (!getIntent().getBooleanExtra("IsFromSelectProduct", false) && isAdd)
        {
            return;
        }
        // Listeners and titles are matched by position, so both lists must keep the same order.
        List<View.OnClickListener> btnList = new LinkedList<View.OnClickListener>();
        btnList.add(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                // Save-and-new: the save answer resets the page to a blank add form.
                saveMode = 1;
                saveMerchandise();
            }
        });

        btnList.add(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                // Save-and-copy: isCopyMode is set now so the next bill number is built with the
                // class initials.
                saveMode = 2;
                isCopyMode = true;
                saveMerchandise();
            }
        });

        List<String> titleList = new LinkedList<String>();
        titleList.add("保存并新增");
        titleList.add("保存并复制新增");

        // Replaces any earlier more menu, so calling this again on a mode change is harmless.
        titleBar.setBtnRightThird(R.drawable.title_more_btn, btnList, titleList, "更多");
    }

    // 初始化下拉菜单控件
    private void initDropDownList()
    {
        // Order defines which view shows property i: 0 first, 1 categoryView, 2 brandView, 3
        // customProperty2View, 4 customProperty3View. onActivityResult uses the same order for
        // request codes 0 to 4.
        dropDownViews = new ArrayList<DropDownView>();
        dropDownViews.add(firstPropertyDropDown);
        dropDownViews.add(categoryView);
        dropDownViews.add(brandView);
        dropDownViews.add(customProperty2View);
        dropDownViews.add(customProperty3View);

    }

    /**
     * Loads the product named by the ProductId extra plus its reference, per-warehouse count and
     * pending-bill status; each answer arrives in handle separately and in no fixed order.
     */
    public void queryDetailPage()
    {
        try
        {
            productId = getIntent().getStringExtra("ProductId");
            saleAndStorageBusiness.queryMerchandiseById("", productId);
            // The reference check is skipped for an empty id; the other requests are sent either
            // way.
            if (!TextUtils.isEmpty(productId))
                saleAndStorageBusiness.isRefByBills(productId);
            saleAndStorageBusiness.getProductCountInEveryWarehouseByProductId(productId);
            saleAndStorageBusiness.isProductInWaitIOBill(productId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the account state number sent in Data; other paths compare it with 0, 2 and 3.
     */
    public void getSOBState(BusinessData result) throws JSONException
    {
        JSONObject jsonObject = result.getData();
        state = jsonObject.getInt(BusinessData.PARAM_DATA);
    }

    /**
     * The answer fills the property dropdowns through initPropertyNameList.
     */
    private void queryPropertyList()
    {
        try
        {
            saleAndStorageBusiness.queryPropertyList();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the system crop screen on a square 600 by 600 crop. return-data false makes the crop
     * write to cropImageUri instead of returning pixels in the intent, and request code 10 then
     * decodes that file.
     */
    public void startPhotoZoom(Uri uri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 600 by 600 caps the size of the uploaded photo.
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        startActivityForResult(intent, 10);
    }


    /**
     * Reads the DATA column of the first row; returns null when the query has no row.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null,
                null);
        String filePath = null;
        // With an empty cursor filePath stays null.
        if (cursor.moveToFirst())
        {
            int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * Child screens report back here. Branches are matched by request code and usually result code
     * 1; result code 7 ends handling early, and the first matching else-if wins.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        // Unit picker returning 2: a rename updates the name, and a deletion also clears the unit
        // id and unit array. This sits outside the else-if chain, so it runs even before the
        // result-code-7 exit.
        if (requestCode == 12 && resultCode == 2)
        {
            if (data.hasExtra("unitName"))
            {
                unitDropDown.setText(data.getStringExtra("unitName"));
                unitName = data.getStringExtra("unitName");
            }
            // Deleting the unit empties unitJSONArray, so price and barcode summaries built later
            // see no units.
            if (data.hasExtra("IsDelUnit"))
            {
                unitDropDown.setText("", "");
                mainUnitId = "";
                unitJSONArray = new JSONArray();
                unitName = "";
            }
        }

        // Result code 7 skips every remaining branch and the super call.
        if (resultCode == 7) {
            return;
        }

        // Camera result: the photo was written to temp.jpg and is now sent to the crop screen.
        if (requestCode == 8 && resultCode == RESULT_OK)
        {
            File picture = new File(Environment.getExternalStorageDirectory()
                    + "/temp.jpg");
            startPhotoZoom(Uri.fromFile(picture));
            return;
        }
        else if (requestCode == 1000)
        {
            // Price screen (request 1000), whatever the result: focus returns to the price row and
            // the summary is rebuilt from the unit array that screen may have changed.
            categoryDropDown.setFocusable(true);
            categoryDropDown.setFocusableInTouchMode(true);
            categoryDropDown.requestFocus();
            categoryDropDown.requestFocusFromTouch();

            // Units are read into the entity objects before the summary is redrawn.
            fillUnitEntities();
            refreshPriceText();
        }
        else if (requestCode == 9)
        {
            // Gallery result: the chosen image goes to the crop screen; a cancelled pick brings
            // null data and nothing happens.
            if (data != null)
            {
                Uri selectImageUri = data.getData();
                startPhotoZoom(selectImageUri);
            }
        }
        else if (requestCode == 10 && resultCode == RESULT_OK)
        {
            // Crop result: the cropped file is decoded, Base64 encoded and uploaded; the upload
            // answer sets imageUrl in handle.
            if (cropImageUri != null)
            {
                productBitmap = decodeBitmapFromUri(cropImageUri);

                if (productBitmap != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    productBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    // getBitmapStrBase64 compresses the bitmap again at quality 70, and that
                    // string is what is uploaded.
                    String photoStr_jpg = getBitmapStrBase64(productBitmap);

                    try
                    {
                        saleAndStorageBusiness.uploadProductPhoto(photoStr_jpg);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 11 && resultCode == 1)
        {
            // Class picker: class id and name are taken, and the code is rebuilt with the new
            // class initials.
            classId = data.getStringExtra("ClassId");
            className = data.getStringExtra("ClassName");
            billNoTextView.setText(buildBillNo(className));

            classDropDown.setText(className,true);
            classDropDown.requestFocus();

        }
        else if (requestCode == 12 && resultCode == 1)
        {
            // Unit picker with result 1. On a non-add page the new unit must fit the existing
            // initial stock: if the first stock row is fractional, say "2.5", and the new unit
            // does not allow decimals, an alert shows and the units are left unchanged.
            hasNoUnit = false;
            try
            {
                // isAddPage decides between the stock check and the add-page path.
                if (!isAddPage())
                {
                    // Without detailArray the stored initial stock in defaultInitStockArray is
                    // checked; its first row must exist or JSONException ends this branch.
                    if (detailArray == null)
                    {
                        String qty = defaultInitStockArray.getJSONObject(0).get("InitStock").toString();
                        if (!CommonUtil.checkInt(qty))
                        {
                            if (data.getIntExtra("IsDecimal", 1) != 1)
                            {
                                String tip = getResources().getString(R.string.choose_unit_tip);
                                alert(tip);
                                return;
                            }
                        }

                    }
                    else
                    {
                        // Only the first warehouse row is checked.
                        String qty = detailArray.getJSONObject(0).get("InitStock").toString();
                        if (!CommonUtil.checkInt(qty))
                        {
                            if (data.getIntExtra("IsDecimal", 1) != 1)
                            {
                                String tip = getResources().getString(R.string.choose_unit_tip);
                                alert(tip);
                                return;
                            }
                        }
                    }
                    // The multi-unit flag must be set before loadUnitsFromIntent, which reads it
                    // to choose how many rows to build.
                    multiUnit = data.getBooleanExtra("IsMultiUnit", false);
                    loadUnitsFromIntent(data);
                }
                else
                {
                    // Add page: choosing a unit ends any barcode autofill banner, then units are
                    // loaded and the barcode typed earlier is put into the first unit.
                    multiUnit = data.getBooleanExtra("IsMultiUnit", false);
                    TextView baseinfo = (TextView)findViewById(R.id.baseinfo);
                    TextView clean_antoinfo = (TextView)findViewById(R.id.clean_antoinfo);
                    baseinfo.setText("基本信息");
                    clean_antoinfo.setVisibility(View.GONE);
                    findViewById(R.id.barcode_top).setVisibility(View.GONE);
                    loadUnitsFromIntent(data);

                    // barCode was captured when the unit picker opened, so the typed barcode
                    // survives the unit change.
                    if (StringUtil.isStringNotEmpty(barCode))
                    {
                        barCodeDropDown.setText(barCode);
                        try
                        {
                            unitJSONArray.getJSONObject(0).put("BarCode", barCode);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }
        else if (resultCode == 222)
        {
            // Result code 222 carries a barcode from another screen; it is looked up under the
            // same empty-form rules as the focus-loss lookup.
            if (data != null)
            {
                String Barcode = data.getStringExtra("Barcode");
                barCodeEditText.setText(Barcode);

                // Lookup only while name, form (or "无") and sale price are empty and the code
                // differs from the last lookup.
                if (StringUtil.isStringEmpty(nameEdit2.getText().toString())
                        && (StringUtil.isStringEmpty(productFormEdit.getText().toString())
                        || productFormEdit.getText().toString().equals("无"))
                        && StringUtil.isStringEmpty(salePriceEdit.getText().toString())
                        && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
                {
                    try
                    {
                        saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                        baseInfoText = barCodeEditText.getText().toString();
                        isBarCodeChanged = false;//查询后，重置状态
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 13)
        {
            if (data != null)
            {
                // Scanner result; same lookup rules as above.
                String scanResult = data.getStringExtra("SCAN_RESULT");
                barCodeEditText.setText(scanResult);

                if (StringUtil.isStringEmpty(nameEdit2.getText().toString())
                        && (StringUtil.isStringEmpty(productFormEdit.getText().toString())
                        || productFormEdit.getText().toString().equals("无"))
                        && StringUtil.isStringEmpty(salePriceEdit.getText().toString())
                        && (StringUtil.isStringEmpty(baseInfoText) || !baseInfoText.equals(barCodeEditText.getText().toString())))
                {
                    try
                    {
                        saleAndStorageBusiness.queryProductByBarcode(barCodeEditText.getText().toString());

                        baseInfoText = barCodeEditText.getText().toString();
                        isBarCodeChanged = false;//查询后，重置状态
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (requestCode == 0 && resultCode == 1)
        {
            // Property pickers 0 to 4 each store the selected id in their own field and show the
            // name; focus is moved to the row.
            String name = data.getStringExtra("Name");
            customPropertyName = data.getStringExtra("SelectedId");
            firstPropertyDropDown.setText(name,true);
            firstPropertyDropDown.setFocusable(true);
            firstPropertyDropDown.setFocusableInTouchMode(true);
            firstPropertyDropDown.requestFocus();
            firstPropertyDropDown.requestFocusFromTouch();
        }
        else if (requestCode == 1 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            propertyValue2 = data.getStringExtra("SelectedId");
            categoryView.setText(name,true);
            categoryView.setFocusable(true);
            categoryView.setFocusableInTouchMode(true);
            categoryView.requestFocus();
            categoryView.requestFocusFromTouch();

        }
        else if (requestCode == 2 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            propertyValue3 = data.getStringExtra("SelectedId");
            brandView.setText(name,true);
            brandView.setFocusable(true);
            brandView.setFocusableInTouchMode(true);
            brandView.requestFocus();
            brandView.requestFocusFromTouch();

        }
        else if (requestCode == 3 && resultCode == 1)
        {
            String name = data.getStringExtra("Name");
            fourthPropertyId = data.getStringExtra("SelectedId");
            customProperty2View.setText(name,true);
            customProperty2View.setFocusable(true);
            customProperty2View.setFocusableInTouchMode(true);
            customProperty2View.requestFocus();
            customProperty2View.requestFocusFromTouch();
        }
        else if (requestCode == 18 && resultCode == 1)
        {
            // Specification screen. Inside this branch the locals propertyValue2 and
            // propertyValue3 shadow the fields: this.propertyValue2 and this.propertyValue3 are
            // ids, while the plain names hold display names.
            String specification = data.getStringExtra("ProductSpecification");
            String propertyValue1 = "";
            String propertyValue2 = "";
            String propertyValue3 = "";
            String propertyValue4 = "";
            String propertyValue5 = "";
            // Without multi-spec the id fields keep their previous values, so the test below may
            // still see ids from an earlier selection.
            boolean isMulti = data.getBooleanExtra("IsMultiSpecification", false);
            if (isMulti)
            {
                customPropertyName = data.getStringExtra("SpecificationId1");
                this.propertyValue2 = data.getStringExtra("SpecificationId2");
                this.propertyValue3 = data.getStringExtra("SpecificationId3");
                fourthPropertyId = data.getStringExtra("SpecificationId4");
                fifthPropertyId = data.getStringExtra("SpecificationId5");
                propertyValue1 = data.getStringExtra("SpecificationName1");
                propertyValue2 = data.getStringExtra("SpecificationName2");
                propertyValue3 = data.getStringExtra("SpecificationName3");
                propertyValue4 = data.getStringExtra("SpecificationName4");
                propertyValue5 = data.getStringExtra("SpecificationName5");
            }
            // Any non-empty id builds the full entity with ids and names; otherwise only the
            // specification text is kept.
            if (StringUtil.isStringNotEmpty(customPropertyName) || StringUtil.isStringNotEmpty(this.propertyValue2)
                    || StringUtil.isStringNotEmpty(this.propertyValue3)
                    || StringUtil.isStringNotEmpty(fourthPropertyId)
                    || StringUtil.isStringNotEmpty(fifthPropertyId))
            {
                specificationEntity = new OrderProductSpecificationEntity(specification,
                        customPropertyName, propertyValue1, this.propertyValue2, propertyValue2, this.propertyValue3, propertyValue3,
                        fourthPropertyId, propertyValue4, fifthPropertyId, propertyValue5);
            }
            else
            {
                specificationEntity = new OrderProductSpecificationEntity(data.getStringExtra("ProductSpecification"));
            }

            // The row always shows the entity's toString.
            specificationView.setText(specificationEntity.toString());
        }
        else if (requestCode == 4 && resultCode == 1)
        {
            // Property 5 picker; the handler sits after the specification branch in the chain.
            String name = data.getStringExtra("Name");
            fifthPropertyId = data.getStringExtra("SelectedId");
            customProperty3View.setText(name,true);
            customProperty3View.setFocusable(true);
            customProperty3View.setFocusableInTouchMode(true);
            customProperty3View.requestFocus();
            customProperty3View.requestFocusFromTouch();
        }

        else if (requestCode == 17 && resultCode == 1) {
            // Barcode screen: the unit array is replaced only when a non-empty string comes back,
            // then the summary is redrawn.
            if (data.hasExtra("UnitJSONArray")) {
                try {
                    String unitListStr2 = data
                            .getStringExtra("UnitJSONArray");
                    if (StringUtil.isStringNotEmpty(unitListStr2))
                    {
                        unitJSONArray = new JSONArray(unitListStr2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            refreshBarCodeText();

            barCodeDropDown.setFocusable(true);
            barCodeDropDown.setFocusableInTouchMode(true);
            barCodeDropDown.requestFocus();
            barCodeDropDown.requestFocusFromTouch();

            // The pending barcode is emptied so it is not written into a unit again later.
            barCode = "";
        }
        else if (requestCode == 15)
        {
            // Warehouse-select screen: on result 1, its per-warehouse serial list replaces
            // classList and initial stock is rebuilt from serial counts. Focus moves to the serial
            // row in every case.
            if (resultCode == 1)
            {
                try
                {
                    String snClassListStr = data.getStringExtra("SNWarehouseList");
                    classList = new JSONArray(snClassListStr);
                    // fillInitStockBySn reads the new classList, so classList must be set first.
                    fillInitStockBySn();
                    refreshInitStockView();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            MenuView snManagerView = (MenuView)findViewById(R.id.sn_manage);
            snManagerView.setFocusable(true);
            snManagerView.setFocusableInTouchMode(true);
            snManagerView.requestFocus();
            snManagerView.requestFocusFromTouch();

        }
        else if (requestCode == 19 && resultCode == 1)
        {
            try
            {

                // Stock-warning screen: the uniform flag defaults to true when missing.
                allStockWarnSame = data.getBooleanExtra("IsAllStockWarnSame", true);
                String warehouseStockArrayStr = data
                        .getStringExtra("WarehouseStockWarnArray");
                warehouseStockWarnArray = new JSONArray(warehouseStockArrayStr);

                refreshStockAlertView();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == 16)
        {
            // Initial-value screen: result 1 replaces detailArray and marks the stock as changed;
            // the summary is redrawn either way.
            if (resultCode == 1)
            {
                try
                {
                    hasChanged = true;

                    String fristInStockListStr = data.getStringExtra("WarehouseInitStockArray");
                    detailArray = new JSONArray(fristInStockListStr);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            refreshInitStockView();

            initCostView.setFocusable(true);
            initCostView.setFocusableInTouchMode(true);
            initCostView.requestFocus();
            initCostView.requestFocusFromTouch();

        }
        else if (requestCode == 900 && resultCode == 1) {
            // Serial list for the warehouse at currentTabIndex: the count before the first deleted
            // or state-1 serial becomes both ProductCount and SNCount.
            String snCodeListStr = data.getStringExtra("SnList");
            try {
                JSONArray tmpArr = new JSONArray(snCodeListStr);


                // Example: states ok, ok, deleted, ok give a count of 2.
                int validSNCount = countValidSerials(tmpArr);

                classList.getJSONObject(currentTabIndex).put("ProductCount", validSNCount);
                classList.getJSONObject(currentTabIndex).put("SnList", tmpArr);
                classList.getJSONObject(currentTabIndex).put("SNCount", validSNCount);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 2000 && 1001 == resultCode) {
            // Finished screen (request 2000): 1001 closes, 1002 starts a new add, 1003 switches to
            // copy mode.
            finish();
        }
        else if (requestCode == 2000 && 1002 == resultCode) {
            setupAddMode();
        }
        else if (requestCode == 2000 && 1003 == resultCode) {
            pageMode = 4;
            setupCopyMode();
        }
        // Runs after every branch that did not return early.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Puts the class initials into the code. With billNo "SP_FL_0001" and initials "YF" it gives
     * "SP_YF_0001". Without billNo, a defaultBillNo with at least two underscores, not at position
     * 0, becomes first part + initials + third part, so "A_B_C_D" gives "A_YF_C"; any other
     * default is used unchanged.
     */
    private String buildBillNo(String className)
    {
        String pinyinName = PinYin.getFirstPinYin(className);
        String result = "";
        if (StringUtil.isStringNotEmpty(billNo))
        {
            // replace swaps every "_FL_" occurrence, not just the first.
            result = billNo.replace("_FL_", "_" + pinyinName + "_");
        }
        else
        {
            // indexOf > 0 rejects a leading underscore; different first and last positions mean at
            // least two underscores, so index 2 exists after split.
            if (defaultBillNo.indexOf("_") > 0
                    && defaultBillNo.indexOf("_") != defaultBillNo.lastIndexOf("_"))
            {
                String[] billNoArr = defaultBillNo.split("_");
                result = billNoArr[0] + "_" + pinyinName + "_" + billNoArr[2];
            }
            else
            {
                result = defaultBillNo;
            }
        }
        return result;
    }

    /**
     * Returns null when the stream cannot be opened or the data is not an image; the stream is
     * closed only when decoding does not throw.
     */
    private Bitmap decodeBitmapFromUri(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            InputStream stream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream);
            if (stream != null)
                stream.close();
        }
        catch (IOException e)
        {

            e.printStackTrace();
        }
        return bitmap;
    }

    // 统计序列号数量，遇到已删除或状态为1的序列号即停止
    private int countValidSerials(JSONArray array)
    {
        // Null or empty arrays count as 0.
        if (array == null || array.length() == 0)
            return 0;

        int count = 0;
        // Counting stops at the first deleted or state-1 serial, so later valid serials are not
        // counted; a row that throws JSONException is skipped without being counted.
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject sn = array.getJSONObject(i);
                if (sn.has("IsDel") && sn.getInt("IsDel") == 1)
                {
                    return count;
                }
                if (sn.has("SerialState") && sn.getInt("SerialState") == 1)
                {
                    return count;
                }
                count++;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Shows each price row only with its own permission: retail, wholesale, cost and lowest. The
     * group and separator lines are hidden so no stray line remains next to a hidden row.
     */
    private void updatePriceVisibility()
    {
        if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
        {
            findViewById(R.id.sale_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.sale_price_ll).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
        {
            findViewById(R.id.pf_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.pf_price_ll).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
        {
            findViewById(R.id.cost_price_ll).setVisibility(View.VISIBLE);
        }
        else {
            // Without cost permission the line above the price block is hidden too.
            findViewById(R.id.cost_price_ll).setVisibility(View.GONE);
            findViewById(R.id.all_price_line).setVisibility(View.GONE);
        }

        if (BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.low_sale_price).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.low_sale_price).setVisibility(View.GONE);



        // No retail, wholesale or lowest permission hides the whole sale price group.
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
                && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.sale_price_group_ll).setVisibility(View.GONE);
        }



        // Retail alone leaves no row below it, so its separator is hidden.
        if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
                && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.sale_price_line).setVisibility(View.GONE);
        }

        // 批发价可见且最低售价不可见时，不显示分割线
        if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) && !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
        {
            findViewById(R.id.pf_price_line).setVisibility(View.GONE);
        }


    }

    //自定义图片缓存
    private boolean savePhotoToCache(String imgName)
    {
        // File name is the MD5 of imgName plus its extension, for example "p/a.jpg" becomes the
        // hash plus ".jpg". If imgName has no dot, substring throws, the catch prints it and
        // filename stays empty.
        String filename = "";
        try
        {
            filename = MD5.md5(imgName) + imgName.substring(imgName.lastIndexOf("."));//图片名称
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // mkdirs creates missing parent folders; failure is only printed.
        File dir = new File(getProductPhotoCachePath());
        try
        {
            if (!dir.exists()){
                dir.mkdirs();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        //保存图片的位置以及命名
        File file = new File(getProductPhotoCachePath() + filename);
        // An existing file of the same name is removed so the new image replaces it.
        if (file.exists())
            file.delete();

        boolean retValue;
        try
        {
            retValue = file.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        // If createNewFile reports false nothing is written, yet the method still returns true.
        if (retValue)
        {
            FileOutputStream out;
            try
            {
                out = new FileOutputStream(file);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
            // Writes productBitmap, so it must be set first; imageLoaded sets it right before
            // calling this.
            productBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            try
            {
                out.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        // true also covers the case where no file was written.
        return true;
    }



	/**
	 * Stored as UnitRatio for vice units 1 to 3 and passed to the price screens.
	 */
	private double time1;	//辅助单位1单位换算比例
	private double time2;	//辅助单位2单位换算比例
	private double time3;	//辅助单位3单位换算比例






	/**
	 * Declared here; the shown code does not read mode or position.
	 */
	int mode;
	int position;

	/**
	 * Entities for vice units 1 to 3, filled by openPriceActivity and fillUnitEntities before
	 * launching the price screen.
	 */
	private UnitEntity secondUnitEntity;
	private UnitEntity thirdUnitEntity;
	private UnitEntity fourthUnitEntity;


	/* 从单位选择结果读取计量单位信息 */
	private void loadUnitsFromIntent(Intent data) {
		// Builds a new unit array from the unit picker's extras. Multi-unit gives a main row plus
		// a row per non-empty vice unit id; an existing row at the same index is reused so its
		// prices and barcode survive, otherwise a bare row is created.
		JSONArray unitJsonArrayTemp = new JSONArray();
		// Single and multi unit take separate paths below; both end by replacing unitJSONArray.
		if (multiUnit) {
			mainUnitId = data.getStringExtra("MainUnitId");
			isDecimal = data.getIntExtra("IsDecimal", 1);
			unitName = data.getStringExtra("MainUnitName");

			// The main row is written only when an id or a name came back.
			if(StringUtil.isStringNotEmpty(mainUnitId) || StringUtil.isStringNotEmpty(unitName)) {
				try {
					// Reusing row 0 keeps its prices; a new row gets no IsMainUnit key here.
					if (unitJSONArray.length() > 0) {
						unitJSONArray.getJSONObject(0).put("IsMainUnit", true);
						unitJSONArray.getJSONObject(0).put("UnitId", mainUnitId);
						unitJSONArray.getJSONObject(0).put("UnitRatio", 1);
						unitJSONArray.getJSONObject(0).put("UnitName", unitName);
						unitJsonArrayTemp.put(unitJSONArray.getJSONObject(0));
					} else {
						// New main row: no prices yet, ratio 1.
						JSONObject obj = new JSONObject();
						obj.put("UnitId", mainUnitId);
						obj.put("UnitRatio", 1);
						obj.put("UnitName", unitName);
						unitJsonArrayTemp.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Vice unit 1 id arrives in productForm; the ratio defaults to 0 when the extra is
			// missing.
			productForm = data.getStringExtra("Vice1UnitId");
			time1 = data.getDoubleExtra("Time1", 0);
			viceUnitName1 = data.getStringExtra("ViceUnitName1");
			// Vice rows are added only for non-empty ids, so an empty vice 1 with a set vice 2
			// puts vice 2 at index 1 of the new array while reusing old row 2.
			if(StringUtil.isStringNotEmpty(productForm)) {
				try {
					if (unitJSONArray.length() > 1) {
						unitJSONArray.getJSONObject(1).put("IsMainUnit", false);
						unitJSONArray.getJSONObject(1).put("UnitId", productForm);
						unitJSONArray.getJSONObject(1).put("UnitRatio", time1);
						unitJSONArray.getJSONObject(1).put("UnitName", viceUnitName1);
						unitJsonArrayTemp.put(unitJSONArray.getJSONObject(1));
					} else {
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", productForm);
						obj.put("UnitRatio", time1);
						obj.put("UnitName", viceUnitName1);
						unitJsonArrayTemp.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Vice unit 2, stored in lowestPriceText.
			lowestPriceText = data.getStringExtra("Vice2UnitId");
			time2 = data.getDoubleExtra("Time2", 0);
			viceUnitName2 = data.getStringExtra("ViceUnitName2");
			if(StringUtil.isStringNotEmpty(lowestPriceText)) {
				try {
					if (unitJSONArray.length() > 2) {
						unitJSONArray.getJSONObject(2).put("IsMainUnit", false);
						unitJSONArray.getJSONObject(2).put("UnitId", lowestPriceText);
						unitJSONArray.getJSONObject(2).put("UnitRatio", time2);
						unitJSONArray.getJSONObject(2).put("UnitName", viceUnitName2);
						unitJsonArrayTemp.put(unitJSONArray.getJSONObject(2));
					} else {
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", lowestPriceText);
						obj.put("UnitRatio", time2);
						obj.put("UnitName", viceUnitName2);
						unitJsonArrayTemp.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Vice unit 3, stored in productNo.
			productNo = data.getStringExtra("Vice3UnitId");
			time3 = data.getDoubleExtra("Time3", 0);
			viceUnitName3 = data.getStringExtra("ViceUnitName3");
			if(StringUtil.isStringNotEmpty(productNo)){
				try {
					if (unitJSONArray.length() > 3) {
						unitJSONArray.getJSONObject(3).put("IsMainUnit", false);
						unitJSONArray.getJSONObject(3).put("UnitId", productNo);
						unitJSONArray.getJSONObject(3).put("UnitRatio", time3);
						unitJSONArray.getJSONObject(3).put("UnitName", viceUnitName3);
						unitJsonArrayTemp.put(unitJSONArray.getJSONObject(3));
					} else {
						JSONObject obj = new JSONObject();
						obj.put("IsMainUnit", false);
						obj.put("UnitId", productNo);
						obj.put("UnitRatio", time3);
						obj.put("UnitName", viceUnitName3);
						unitJsonArrayTemp.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Names are read again, then shown joined by commas, for example "box,pack" when only
			// vice unit 1 exists.
			unitName = data.getStringExtra("MainUnitName");
			viceUnitName1 = data.getStringExtra("ViceUnitName1");
			viceUnitName2 = data.getStringExtra("ViceUnitName2");
			viceUnitName3 = data.getStringExtra("ViceUnitName3");
			unitDropDown.setText(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
					.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
					.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString(), true);

			// Multi-unit hides the inline price and barcode fields; prices and barcodes are edited
			// per unit on their own screens.
			notMultiUnitPriceLayout.setVisibility(View.GONE);
			barcodeLayout.setVisibility(View.GONE);
			multiUnitBarCodeLayout.setVisibility(View.VISIBLE);

			//是否有权限进行常规价格的查看
			if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)
					|| BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)
					|| BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
					|| BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)
					|| BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)
					|| UserLoginInfo.getInstances().isOpenClientRankPrice()) {
				// The price row stays visible if any price permission or client rank prices apply.
				managePriceLayout.setVisibility(View.VISIBLE);
			}else{
				managePriceLayout.setVisibility(View.GONE);
			}
		} else {
			// Single unit: one main row with ratio 1, vice fields cleared, and the inline barcode
			// field shown again.
			mainUnitId = data.getStringExtra("MainUnitId");
			isDecimal = data.getIntExtra(UnitListAdapter.PARAM_IsDecimal, 1);
			unitName = data.getStringExtra("MainUnitName");
			unitDropDown.setText(unitName, true);
			managePriceLayout.setVisibility(View.VISIBLE);
			notMultiUnitPriceLayout.setVisibility(View.GONE);
			viceUnitName1 = "";
			productForm = "";
			viceUnitName2 = "";
			lowestPriceText ="";
			viceUnitName3 = "";
			productNo ="";
			barcodeLayout.setVisibility(View.VISIBLE);
			multiUnitBarCodeLayout.setVisibility(View.GONE);
			try {
				// The single row carries no prices; existing prices of the old main row are not
				// copied.
				JSONObject obj = new JSONObject();
				obj.put("UnitId",mainUnitId);
				obj.put("UnitRatio",1);
				obj.put("IsMainUnit",true);
				obj.put("UnitName",unitName);
				unitJsonArrayTemp.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Rows not carried into the temporary array are dropped here.
		unitJSONArray = unitJsonArrayTemp;

		// Logs the resulting unit array.
		LogUtil.d("1234569797",unitJSONArray+"");
	}

	/**
	 * 根据当前的计量单位数组还原价格、计量单位信息
	 */
	private void restoreUnitDisplay() {
		// Shows the loaded units read-only. One row fills the inline barcode and four price fields
		// from row 0; several rows fill the vice-unit fields and the comma-joined unit text. It
		// must run after unitJSONArray is replaced.
		try {

			((LinearLayout) findViewById(R.id.barcode_top)).setVisibility(View.GONE);
			// A null or one-row array is treated as single unit; row 0 is read right away, so it
			// must exist.
			if (unitJSONArray == null|| !(unitJSONArray.length()>1)) {
				multiUnit =false;
				//说明不是多计量单位的
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				// Single unit: the unit row is not clickable.
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				unitDropDown.setText(unitName,false);
				unitDropDown.setClickable(false);
				barcodeLayout.setVisibility(View.GONE);
				TextView barcodeLabel = (TextView) findViewById(R.id.bar_code_lable);
				TextView manager = (TextView) findViewById(R.id.multi_property);
				TextView stopEditing = (TextView) findViewById(R.id.stop);
				// Reassigns nameEdit to the barcode_nomulti view; later uses of nameEdit on this
				// instance address that view.
				nameEdit = (FormEditText) findViewById(R.id.barcode_nomulti);
				nameEdit.setText(unitJSONArray.getJSONObject(0).getString("BarCode"));
				nameEdit.setState(false,false);
				nameEdit.setVisibility(View.VISIBLE);
				// Shows "" when the array is empty; otherwise BarCode must be present or
				// JSONException ends the method.
				barCodeEditText.setText(StringUtil.replaceNullStr( unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("BarCode")));
				barCodeEditText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				salePriceEdit.setGravity(Gravity.RIGHT);
				// Prices use the split display format with MoneyDecimalDigits places.
				salePriceEdit.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("SalePrice"),MoneyDecimalDigits));
				salePriceEdit.setState(false,false);
				FormEditText pf_price = (FormEditText) findViewById(R.id.pf_price);
				pf_price.setGravity(Gravity.RIGHT);
				pf_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("PFPrice"),MoneyDecimalDigits));
				pf_price.setState(false,false);
				FormEditText low_sale_price = (FormEditText) findViewById(R.id.low_sale_price);
				low_sale_price.setGravity(Gravity.RIGHT);
				low_sale_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("LowerPrice"),MoneyDecimalDigits));
				low_sale_price.setState(false,false);
				FormEditText cost_price = (FormEditText) findViewById(R.id.cost_price);
				cost_price.setGravity(Gravity.RIGHT);
				cost_price.setText(StringUtil.parseMoneySplitView(unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("BuyPrice"),MoneyDecimalDigits));
				cost_price.setState(false,false);
				// The barcode can't be edited or scanned while the page is read-only.
				barCodeEditText.setEnabled(false);
				// With client rank prices on, the per-unit barcode row stays visible even for one
				// unit.
				if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
					multiUnitBarCodeLayout.setVisibility(View.GONE);
				}
				findViewById(R.id.bar_code_btn).setVisibility(View.GONE);
				// Row 0 must carry IsDecimal as an int.
				isDecimal = unitJSONArray.getJSONObject(0).getInt(UnitListAdapter.PARAM_IsDecimal);
			}else{
				// 说明价格多计量单位
				for(int i = 0 ,len = unitJSONArray.length();i<len;i++){
					// isDecimal comes from the row whose IsMainUnit is 1; with several such rows
					// the last one wins.
					if(1 == unitJSONArray.getJSONObject(i).getInt("IsMainUnit")){
						isDecimal = unitJSONArray.getJSONObject(i).getInt(UnitListAdapter.PARAM_IsDecimal);
					}
				}
				// Rows 0 and 1 are read unconditionally; rows 2 and 3 only when present.
				multiUnit =true;
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				productForm = unitJSONArray.getJSONObject(1).getString("UnitId");
				time1 = unitJSONArray.getJSONObject(1).getDouble("UnitRatio");
				viceUnitName1 = unitJSONArray.getJSONObject(1).getString("UnitName");
				if(unitJSONArray.length()>2){
					lowestPriceText = unitJSONArray.getJSONObject(2).getString("UnitId");
					time2 = unitJSONArray.getJSONObject(2).getDouble("UnitRatio");
					viceUnitName2 =  unitJSONArray.getJSONObject(2).getString("UnitName");
				}
				if(unitJSONArray.length()>3){
					productNo = unitJSONArray.getJSONObject(3).getString("UnitId");
					time3 = unitJSONArray.getJSONObject(3).getDouble("UnitRatio");
					viceUnitName3 =  unitJSONArray.getJSONObject(3).getString("UnitName");
				}

				// View mode shows the units with an arrow so the row can still open the unit list.
				if(subclassType.equals("ViewMerchandiseDetail")){
					unitDropDown.setTextShowArrow(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
							.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
							.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString());
				}else{
					unitDropDown.setText(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
							.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
							.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString(),false);
				}

				// Same layout switch as in loadUnitsFromIntent for several units.
				notMultiUnitPriceLayout.setVisibility(View.GONE);
				barcodeLayout.setVisibility(View.GONE);
				multiUnitBarCodeLayout.setVisibility(View.VISIBLE);

				//是否有权限进行常规价格的查看
				if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)
						|| BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)
						|| BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)
						|| BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)
						|| BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)
						|| UserLoginInfo.getInstances().isOpenClientRankPrice()) {
					managePriceLayout.setVisibility(View.VISIBLE);
				}else{
					managePriceLayout.setVisibility(View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Back key: closes the photo panel first if it is open; otherwise behaves like the title back
	 * button. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPriceLocked) {
				contentPad.hidden();
				isPriceLocked = false;
			} else {
				if(subclassType.equals("ViewMerchandiseDetail")){
					finish();
				}else {
					confirm(getResources().getString(R.string.data_no_save_tip), "确认", "取消", (dialog, which) -> finishOnConfirm(dialog, which), (dialog, which) -> dismissDialog(dialog, which));
				}

			}
			// true consumes the back key so the system does not close the screen itself.
			return true;
		} else {

			return super.onKeyDown(keyCode, key);
		}
	}

	/**
	 * Closes only the dialog.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Leaves without saving.
	 */
	private void finishOnConfirm(DialogInterface dialog, int which) {
		MerchandiseSaveActivity.this.finish();
	}
	/**
	 * Builds the photo option panel: gallery, camera, clear (only when a photo exists) and cancel.
	 * The window is added on the UI thread, and isPriceLocked makes the back key close the panel.
	 */
	public void showContextPad() {

		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
				v-> pickFromGallery(v) , R.color.white);
		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				v->takePhoto(v) , R.color.white);
		// The clear option appears only when a photo URL is known.
		if(StringUtil.isStringNotEmpty(imageUrl)){
			contentPad.addButton("清除该图片", R.drawable.btn_select_photo,
					v->clearPhoto(v) , R.color.white);
		}

		contentPad.addButton("取消", R.drawable.btn_cancel,
				v->cancelPad(v),R.color.text_color_two);
		// setup returns the panel's root view that showContextPadWindow adds.
		contentPadView = contentPad.setup();
		runOnUiThread(() -> showContextPadWindow());

		isPriceLocked = true;
		contentPad.setOutsideTouchEnable(true);

	}

	/**
	 * Gallery pick; the result comes back under request code 9.
	 */
	private void pickFromGallery(View v) {
		contentPad.hidden();
		Intent intent;
		intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 9);
	}

	/**
	 * Camera; on Android M and later, a missing camera permission only shows an alert and stops.
	 * The photo is written to temp.jpg and request code 8 then crops it.
	 */
	private void takePhoto(View v) {
		contentPad.hidden();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
				alert(getString(R.string.camera_user_error));
				return;
			}
		}

		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				Environment.getExternalStorageDirectory(), "/temp.jpg")));
		startActivityForResult(intent, 8);

	}

	/**
	 * Clears only the local URL and image; no server request is made, and the empty URL is what
	 * the next save sends.
	 */
	private void clearPhoto(View v) {
		contentPad.hidden();
		imageUrl = "";
		photoView.setImageResource(R.drawable.default_upload_photo);
	}

	/**
	 * Cancel hides the panel and lets the back key leave the page again.
	 */
	private void cancelPad(View v) {
		contentPad.hidden();
		isPriceLocked = false;
	}

	/**
	 * Adds the panel as a full-screen application panel anchored at the bottom. FLAG_NOT_FOCUSABLE
	 * keeps key focus on the activity, so onKeyDown still sees the back key; alpha 140 of 255
	 * makes the background about 55% opaque.
	 */
	private void showContextPadWindow() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		params.gravity = Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);

		wm.addView(contentPadView, params);

		// Marks the panel window as added.
		isInitialized = true;
	}

	/**
	 * 打开价格管理页面
	 */
	private void openPriceActivity() {
		// 根据当前登录的用户版本来决定跳转的界面
		if (BusiUtil.getProductType() != 0
				&& BusiUtil.getProductType() != 1) {
			// Product types other than 0 and 1 use the generic price screen, which gets unit names
			// and ratios; types 0 and 1 use the order price screen with filled unit entities. The
			// edit variants report back with request code 1000.
			Intent intent = new Intent();
			intent.setAction(WiseActions.PriceManage_Action);
			// Vice units are passed only when named, so the price screen shows only defined units.
			intent.putExtra("MainUnitName",unitName);
			if(subclassType.equals("ViewMerchandiseDetail")){
				intent.putExtra("ShowDetail",true);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName1)){
				intent.putExtra("ViceUnitName1",viceUnitName1);
				intent.putExtra("ViceUnitTime1",time1);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName2)){
				intent.putExtra("ViceUnitName2",viceUnitName2);
				intent.putExtra("ViceUnitTime2",time2);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName3)){
				intent.putExtra("ViceUnitName3",viceUnitName3);
				intent.putExtra("ViceUnitTime3",time3);
			}
			startActivityForResult(intent, 1000);
		}else {

			// Entities get ids, names and ratios here, then fillUnitEntities copies the prices
			// from the unit array.
			mainUnitEntity.setUnitId(mainUnitId);
			mainUnitEntity.setUnitName(unitName);
			secondUnitEntity.setUnitName(viceUnitName1);
			secondUnitEntity.setUnitId(productForm);
			secondUnitEntity.setUnitRatio(time1);
			thirdUnitEntity.setUnitName(viceUnitName2);
			thirdUnitEntity.setUnitId(lowestPriceText);
			thirdUnitEntity.setUnitRatio(time2);
			fourthUnitEntity.setUnitName(viceUnitName3);
			fourthUnitEntity.setUnitId(productNo);
			fourthUnitEntity.setUnitRatio(time3);
			fillUnitEntities();

			// View mode opens the price screen read-only and expects no result.
			if(subclassType.equals("ViewMerchandiseDetail")){
				OrderProductPriceActivity.launchActivityForDetail(this, multiUnit, mainUnitEntity, secondUnitEntity, thirdUnitEntity, fourthUnitEntity);
			}else{
				OrderProductPriceActivity.launchActivityForEdit(this,1000,multiUnit, mainUnitEntity, secondUnitEntity, thirdUnitEntity, fourthUnitEntity);
			}

		}



	}






	
	
	
	
	
	
	
	
	
	
	

	
	
	
	
	
	
	
	
	
		
	
	
	
	/**
	 * Whether the property rows are shown; restored from preferences, from the loaded detail, and
	 * toggled by the switch.
	 */
	private boolean isPropertyOpen;
	
	
	
	
	
	

	

	
	/**
	 * Copies ids, names and prices of up to four unit rows into the entity objects. Rows are read
	 * nested, so a row is read only when the one before it exists; a missing key throws and stops
	 * copying the remaining rows.
	 */
	private void fillUnitEntities(){
		if(unitJSONArray != null && unitJSONArray.length() > 0){
			try {
				mainUnitEntity.setUnitId(unitJSONArray.getJSONObject(0).getString("UnitId"));
				mainUnitEntity.setUnitName(unitJSONArray.getJSONObject(0).getString("UnitName"));
				
				mainUnitEntity.setLSPrice(unitJSONArray.getJSONObject(0).getString("SalePrice"));
				mainUnitEntity.setPFPrice(unitJSONArray.getJSONObject(0).getString("PFPrice"));
				// Client rank prices are copied only for product type 0 with rank prices on.
				if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
					mainUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(0).getString("ClientPFPrice1"));
					mainUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(0).getString("ClientPFPrice2"));
					mainUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(0).getString("ClientPFPrice3"));
				}
				mainUnitEntity.setZDPrice(unitJSONArray.getJSONObject(0).getString("LowerPrice"));
				mainUnitEntity.setCKPrice(unitJSONArray.getJSONObject(0).getString("BuyPrice"));
				
				if(unitJSONArray.length() > 1)
				{
					secondUnitEntity.setUnitId(unitJSONArray.getJSONObject(1).getString("UnitId"));
					secondUnitEntity.setUnitName(unitJSONArray.getJSONObject(1).getString("UnitName"));
					
					secondUnitEntity.setLSPrice(unitJSONArray.getJSONObject(1)
							.getString("SalePrice"));
					secondUnitEntity.setPFPrice(unitJSONArray.getJSONObject(1)
							.getString("PFPrice"));
					if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
						secondUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(1).getString("ClientPFPrice1"));
						secondUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(1).getString("ClientPFPrice2"));
						secondUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(1).getString("ClientPFPrice3"));
					}
					secondUnitEntity.setZDPrice(unitJSONArray.getJSONObject(1)
							.getString("LowerPrice"));
					secondUnitEntity.setCKPrice(unitJSONArray.getJSONObject(1)
							.getString("BuyPrice"));
					
					if(unitJSONArray.length() > 2)
					{
						thirdUnitEntity.setUnitId(unitJSONArray.getJSONObject(2).getString("UnitId"));
						thirdUnitEntity.setUnitName(unitJSONArray.getJSONObject(2).getString("UnitName"));
						
						thirdUnitEntity.setLSPrice(unitJSONArray.getJSONObject(2)
								.getString("SalePrice"));
						thirdUnitEntity.setPFPrice(unitJSONArray.getJSONObject(2)
								.getString("PFPrice"));
						if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
							thirdUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(2).getString("ClientPFPrice1"));
							thirdUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(2).getString("ClientPFPrice2"));
							thirdUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(2).getString("ClientPFPrice3"));
						}
						thirdUnitEntity.setZDPrice(unitJSONArray.getJSONObject(2)
								.getString("LowerPrice"));
						thirdUnitEntity.setCKPrice(unitJSONArray.getJSONObject(2)
								.getString("BuyPrice"));
						
						if(unitJSONArray.length() > 3)
						{
							fourthUnitEntity.setUnitId(unitJSONArray.getJSONObject(3).getString("UnitId"));
							fourthUnitEntity.setUnitName(unitJSONArray.getJSONObject(3).getString("UnitName"));
							
							fourthUnitEntity.setLSPrice(unitJSONArray.getJSONObject(3)
									.getString("SalePrice"));
							fourthUnitEntity.setPFPrice(unitJSONArray.getJSONObject(3)
									.getString("PFPrice"));
							if(0 == BusiUtil.getProductType() && UserLoginInfo.getInstances().isOpenClientRankPrice()) {//客户等级-自定义售价
								fourthUnitEntity.setPFPrice1(unitJSONArray.getJSONObject(3).getString("ClientPFPrice1"));
								fourthUnitEntity.setPFPrice2(unitJSONArray.getJSONObject(3).getString("ClientPFPrice2"));
								fourthUnitEntity.setPFPrice3(unitJSONArray.getJSONObject(3).getString("ClientPFPrice3"));
							}
							fourthUnitEntity.setZDPrice(unitJSONArray.getJSONObject(3)
									.getString("LowerPrice"));
							fourthUnitEntity.setCKPrice(unitJSONArray.getJSONObject(3)
									.getString("BuyPrice"));
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the barcode screen with the pending barcode, unit names and the current unit array;
	 * the edited array returns with request code 17.
	 */
	private void openBarCodeSave(){
		Intent intent = new Intent();
		intent.setAction(WiseActions.BarCodeSave_Action);
		intent.putExtra("tiaoCode", barCode);
		
		intent.putExtra("MainUnitName", unitName);

		if(StringUtil.isStringNotEmpty(viceUnitName1))
			intent.putExtra("ViceUnitName1", viceUnitName1);
		
		if(StringUtil.isStringNotEmpty(viceUnitName2))
			intent.putExtra("ViceUnitName2", viceUnitName2);
		
		if(StringUtil.isStringNotEmpty(viceUnitName3))
			intent.putExtra("ViceUnitName3", viceUnitName3);
		
		if(subclassType.equals("ViewMerchandiseDetail"))
			intent.putExtra("ShowDetail", true);
		
		// The unit array goes as a string so the barcode screen can edit every unit's code.
		if(unitJSONArray != null)
		{
			intent.putExtra("UnitJSONArray", unitJSONArray.toString());
		}
		
		if(StringUtil.isStringNotEmpty(productId))
			intent.putExtra("ProductId", productId);
		
		startActivityForResult(intent, 17);
	}
	/**
	 * true on the first warehouse with a negative ProductCount; rows lacking the field are
	 * skipped. A null array gives false.
	 */
	private boolean hasNegativeCount(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					if (array.getJSONObject(i).getDouble("ProductCount") < 0) {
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
	 * Labels a dropdown for each property the server defines and wires its click to
	 * openPropertySelect with that index. dropDownViews holds five views, so the list is expected
	 * to hold at most five entries. The saved switch state for this user and account decides
	 * whether the rows are shown.
	 */
	public void initPropertyNameList(JSONArray array) throws JSONException{
		// Kept in the static field so the selectPropertyN handlers can read column names.
		propertyNameArray = array;
		if(propertyNameArray != null && propertyNameArray.length() != 0)
		{
			multiPropertyStateImage.setImageResource(R.drawable.able);
			
			int length = propertyNameArray.length();
			for (int i = 0;i < length; i++) {
				final int tempIndex = i;
				final JSONObject jsonObject = propertyNameArray.getJSONObject(i);
				// Entry i drives the view at the same index, so the order built in
				// initDropDownList matters.
				final DropDownView dropDown = dropDownViews.get(i);
				dropDown.setVisibility(View.VISIBLE);
				dropDown.setLabel(jsonObject.getString("ColumnShowName"));
				// The lambda captures this entry and index, so each row opens its own property.
				dropDown.setOnClickListener(v -> openPropertySelect(jsonObject,tempIndex,v));
			}

			SharedPreferences pref = getSharedPreferences(
					APPConstants.SharedPreferences_URL, 0);
			// The switch defaults to off when nothing was saved.
			boolean isPropertyOpenSaved = pref.getBoolean(PARAM_IsOpenProperty+productKey, false);

			if (isPropertyOpenSaved) {
				isPropertyOpen = true;
				multiPropertyStateImage.setImageResource(R.drawable.able);
			}
			else {
				isPropertyOpen = false;
				multiPropertyStateImage.setImageResource(R.drawable.unable);
				propertyLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			// No properties defined: the switch shows as off and the rows stay hidden.
			multiPropertyStateImage.setImageResource(R.drawable.unable);
			propertyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the common picker for property i with its column name and current selection; i is also
	 * the request code, answered by branches 0 to 4 of onActivityResult.
	 */
	private void openPropertySelect(JSONObject object,int i,View v){
		try {
			String columnName = object.getString("ColumnName");
			String columnShowName = object.getString("ColumnShowName");
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType",  WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("ColumnShowName",columnShowName);
			// Each index sends the id and text of its own property so the picker can mark the
			// current choice.
			switch (i){
				case 0:
					intent.putExtra("SelectedId", customPropertyName);
					intent.putExtra("Name", firstPropertyDropDown.getText());
					break;
				case 1:
					intent.putExtra("SelectedId", propertyValue2);
					intent.putExtra("Name", categoryView.getText());
					break;
				case 2:
					intent.putExtra("SelectedId", propertyValue3);
					intent.putExtra("Name", brandView.getText());
					break;
				case 3:
					intent.putExtra("SelectedId", fourthPropertyId);
					intent.putExtra("Name", customProperty2View.getText());
					break;
				case 4:
					intent.putExtra("SelectedId", fifthPropertyId);
					intent.putExtra("Name", customProperty3View.getText());
					break;
			}
			// Request code equals the property index.
			startActivityForResult(intent,i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Checks run in order and stop at the first failure, so only one alert shows: multi-unit
     * first, then isDecimal 1, then any negative stock count. A null array skips the stock
     * check.
     */
    private boolean canSaveSn(JSONArray array) {
        if (multiUnit) {
            alert(getResources().getString(R.string.open_sn_tip_mul));
            return false;
        }
        if (isDecimal == 1) {
            alert(getResources().getString(R.string.open_sn_tip_decimal));
            return false;
        }
        if (array != null) {
            if (hasNegativeCount(array)) {
                alert(getResources().getString(R.string.open_sn_tip_negative_stock));
                return false;
            }
        }
        return true;
    }

    /**
     * Requests this product's serial list by warehouse; type 1 with a system branch sends an empty
     * branch id, others send the user's branch. The answer arrives as
     * ACT_SaleAndStorage_DetailProductSnList in handle.
     */
    private void loadProductSn() {
        String branchId = "";
        try {
            if (1 == BusiUtil.getProductType() && UserLoginInfo.getInstances().getIsSysBranch()) {
                branchId = "";
            } else {
                branchId = UserLoginInfo.getInstances().getBranchId();
            }
            saleAndStorageBusiness.detailProductSn(productId, branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



	/**
	 * Declared here; the shown code does not read viewList or selectedPosition.
	 */
	List<DropDownView> viewList;
	int selectedPosition;
	/**
	 * Declared here; the shown code writes warnings through initCostView instead.
	 */
	private DropDownView stockAlertView;
	/**
	 * Id of the barcode record found by lookup; sent with the autofill flag after save or clear.
	 */
	private String barCodeId;
	/**
	 * Sum of InitStock over detailArray, added to in fillInitStockArray and passed as
	 * CurStoreCount to the finished screen.
	 */
	private double currentStoreCount;

    /**
     * Receives every server answer for this screen and dispatches on the action name. On success
     * each branch updates fields and views; on failure the double-submit guard is cleared and the
     * error is shown, or an offline switch is offered for a network failure while saving.
     */
    @Override
    public void handle(Object t, MessageType messageType) {
        try {
            if(t instanceof BusinessData){
                BusinessData busiData = (BusinessData)t;
                // A missing success flag throws JSONException, which the outer catch prints.
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if("ACT_SaleAndStorage_DetailProductSnList".equals(busiData.getActionName())){
                        // The serial detail replaces classList.
                        classList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);

                        // In edit mode, an already on product just refreshes its rows; an off
                        // product is switched on only when canSaveSn passes for the returned list.
                        if(subclassType.equals("EditMerchandise")&&(snManageState==1||(snManageState==0&&canSaveSn(classList)))){
                            LinearLayout snManageLayout = (LinearLayout)findViewById(R.id.sn_manage_ll);
                            MenuView menuView = (MenuView) findViewById(R.id.sn_manage);
                            // Turning on here is the end of the asynchronous path started by the
                            // serial switch: switch, package check, serial query, this branch.
                            if(snManageState==0){
                                snManageState=1;
                                snManageLayout.setVisibility(View.VISIBLE);
                                serialNoStopStateImage.setImageResource(R.drawable.able);
                                ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                                menuView.setLabel("序列号管理");//开启了
                                initStockView.setLabelWithoutClearHint("期初库存");//不能编辑了，编辑在序列号里面
                            }
                            // The serial row stays hidden without initial-stock permission.
                            if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)){
                                snManageLayout.setVisibility(View.VISIBLE);
                            }else
                                snManageLayout.setVisibility(View.GONE);
                        }
                    }else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
                        // Stores and shows the new code; outside copy mode it then asks for system
                        // defaults to pick a default class.
                        initBusiNo(busiData);
                        if(!isCopyMode) {
                            try {
                                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(SaleAndStorageBusiness.ACT_QueryProductByBarcode.equals(busiData.getActionName())){
                        // Barcode lookup answer: a known barcode fills name, unit, form, sale
                        // price and photo and shows a banner with a clean button.
                        JSONObject data = busiData.getData().getJSONObject("Data");
                        if(data.getBoolean("IsExist")){
                            // hasNoUnit makes the save build a unit row from the looked-up unit
                            // name.
                            hasNoUnit = true;
                            barCodeHotFlag ="1";
                            final String productName = data.getString("ProductName");
                            unitName = data.getString("UnitName");
                            barCodeId = data.getString("BarCodeId");
                            final String productForm = data.getString("ProductForm");
                            final String salePrice = data.getString("SalePrice");

                            nameEdit2.setText(productName);
                            unitDropDown.setText(unitName);
                            productFormEdit.setText(productForm);
                            salePriceEdit.setText(salePrice);

                            // The autofilled photo URL is what the save sends unless changed.
                            imageUrl = data.getString("ProductImg");

                            imageLoader = new AsyncImageLoader(this,isHidePicture);
                            imageLoader.loadDrawableByPicasso(photoView, imageUrl, R.drawable.no_photo);
                            final TextView barcodeHint = (TextView)findViewById(R.id.baseinfo);
                            final TextView cleanBtn = (TextView)findViewById(R.id.clean_antoinfo);
                            barcodeHint.setText("已为您自动录入商品信息，您可以");
                            cleanBtn.setVisibility(View.VISIBLE);
                            // Clean undoes the autofill, resets the unit, and reports the cleared
                            // flag for this barcode at once.
                            cleanBtn.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(android.view.View v) {
									VdsAgent.onClick(this, v);
									barCodeHotFlag ="0";
									hasNoUnit = false;
									nameEdit2.setText("");
									unitDropDown.setText("");
									productFormEdit.setText("");
									salePriceEdit.setText("");

									imageUrl = "";
									photoView.setImageResource(R.drawable.default_upload_photo);
									unitName="";
									barcodeHint.setText("基本信息");
									cleanBtn.setVisibility(View.GONE);
									if(StringUtil.isStringNotEmpty(barCodeId)){
										try {
											saleAndStorageBusiness.UpdateBarCodeHot(barCodeId,barCodeHotFlag);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
                        }

                        // Whether or not the barcode was known, focus is prepared on the name
                        // field and the keyboard is raised after layout via post.
                        nameEdit2.setFocusable(true);
                        nameEdit2.hasFocusable();
                        nameEdit2.post(new Runnable(){
                            @Override
                            public void run() {
                                showSoftKeyboard();
                            }
                        });

                    }else if("ACT_ifProductAsProductPackageMember".equals(busiData.getActionName())){
                        JSONObject data = busiData.getData().getJSONObject("Data");
                        // 1 means the product is part of a package, so serials cannot be turned
                        // on; otherwise the serial list is loaded to finish turning them on.
                        if(data.getInt("IsRelated") == 1){
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,getResources().getString(R.string.open_sn_tip_pt_used),1);
                        }else{
                            this.loadProductSn();
                        }
                    }else if("ACT_Product_QueryPropertyNameList ".equals(busiData.getActionName())){
                        // Property names arrive for the dropdowns.
                        initPropertyNameList(busiData.getData().getJSONArray(BusinessData.PARAM_DATA));
                    }else if("ACT_RemoveMerchandise".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                BusinessData.RP_Message),1);

                        // These static flags make the list screen reload at its current page when
                        // shown again.
                        BaseListActivity.isRunReloadOnce = true;
                        BaseListActivity.reloadAtCurPage = true;
                        finish();

                    }else if("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
                        // Product detail fills the read-only form; coming from the global search
                        // switches straight to edit mode.
                        setDetailPage(busiData);
                        if(this.getIntent().hasExtra("IsFromOverallSearch")){//从全局搜索跳转过来
                            subclassType = "EditMerchandise";
                            pageMode = 2;
                            deleteLayout.setVisibility(View.VISIBLE);
                            if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
                                deleteLayout.setVisibility(View.GONE);
                            enableEditing();
                            titleBar.setTitle("编辑商品");

                            // Edit mode needs the reference state, so it is asked for again here.
                            saleAndStorageBusiness.isRefByBills(productId);//检查商品是否已被引用
                            titleBar.setBtnRightSecond(false);
                            ((LinearLayout)findViewById(R.id.barcode_top)).setVisibility(View.GONE);
                            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, (View v) -> onEditSaveClick(v),"保存");
                            initSaveMenu();
                            try {
                                SalesProfitBusiness slsrpts = new SalesProfitBusiness(this);
                                slsrpts.queryProductStockSpreadList(productId, "", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        // Summaries are redrawn from the loaded data in both cases.
                        refreshStockAlertView();
                        refreshPriceText();
                        refreshBarCodeText();
                        refreshInitStockView();

                    }else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
                        getSOBState(busiData);
                    }else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
                        // System defaults: the first default class is applied through
                        // loadDefaultClass.
                        JSONObject jsonObject = busiData.getData().getJSONObject("Data");
                        loadDefaultClass(jsonObject);
                    }else if ("ACT_Product_QuerySnList".equals(busiData.getActionName())){
                        // Serial list for switching serials off. The count is taken from
                        // classList, not from this answer: any serial not deleted blocks switching
                        // off; none lets serials be turned off locally.
                        busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        int snListCount = 0;
                        for(int i = 0;i < classList.length();i++){
                            JSONArray snJSONArray = classList.getJSONObject(i).getJSONArray("SnList");
                            int snSize = snJSONArray.length();
                            for(int j = 0;j < snSize;j++){
                                JSONObject snJSONObject = snJSONArray.getJSONObject(j);
                                int isDel = snJSONObject.getInt("IsDel");
                                if(isDel == 0){
                                    snListCount = snListCount + 1;
                                }
                            }
                        }
                        if(snListCount>0){
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,getResources().getString(R.string.close_sn_tip_relate),1);
                        }else{
                            // Switching off resets the switch, hides the serial row and lets
                            // initial stock be edited directly again.
                            snManageState=0;
                            MenuView menuView = (MenuView) findViewById(R.id.sn_manage);
                            ((LinearLayout)findViewById(R.id.sn_manage_ll)).setVisibility(View.GONE);
                            serialNoStopStateImage.setImageResource(R.drawable.unable);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            menuView.setLabel("序列号管理");//已经关闭了
                            initStockView.setLabelWithoutClearHint("期初库存");//可以编辑了，编辑在这里
                        }

                    }else if("ACT_getProductCountInEveryWarehouseByProductId".equals(busiData.getActionName())){
                        // Per-warehouse counts used later by getOriginalInitStock.
                        JSONArray jsonArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        originalStockArray = jsonArray;
                    }else if("ACT_SaveMerchandise".equals(busiData.getActionName())){//商品添加成功
                        // Save success: barcode lookup state and the autofill banner are reset,
                        // the autofill flag is reported, the add is recorded, and the
                        // double-submit guard is cleared.
                        isBarCodeChanged = true;
                        baseInfoText = "";

                        this.findViewById(R.id.clean_antoinfo).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.baseinfo)).setText("基本信息");
                        if(StringUtil.isStringNotEmpty(barCodeId)){
                            try {
                                saleAndStorageBusiness.UpdateBarCodeHot(barCodeId,barCodeHotFlag);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only adds are recorded, with the time the page was entered and now.
                        if(isAdd)
                            commonBusiness.saveBuriedPointRecord(1010, inPageTime, DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1010));

                        isPropertyChanged = false;

                        // What happens after a save depends on which button started it.
                        switch(saveMode){
                            case 0://保存
                                if(isAdd){
                                    // New products go to the finished screen unless the page was
                                    // opened from product selection or the user turned that screen
                                    // off in preferences; otherwise a toast is shown and the page
                                    // closes.
                                    if(!this.getIntent().getBooleanExtra("IsFromSelectProduct",false)&&!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getContactId().toLowerCase()+"CloseSavedProductActivity",false)){
                                        Intent intent = new Intent();
                                        intent.putExtra("BusiType",9);

                                        // The new product id comes from the save answer; the
                                        // barcode field is sent as both BarCode and ProductCode.
                                        intent.putExtra("ProductId", busiData.getData().getJSONObject("Data").getString("ProductId"));//id
                                        intent.putExtra("BarCode", barCodeEditText.getText().toString());//条码
                                        intent.putExtra("ProductName", nameEdit2.getText().toString());
                                        intent.putExtra("ProductCode", barCodeEditText.getText().toString());//商品编码

                                        intent.putExtra("ProductForm", productFormEdit.getText().toString());
                                        intent.putExtra("Property1",firstPropertyDropDown.getText());
                                        intent.putExtra("Property2",categoryView.getText());
                                        intent.putExtra("Property3",brandView.getText());
                                        intent.putExtra("Property4",customProperty2View.getText());
                                        intent.putExtra("Property5",customProperty3View.getText());

                                        // All five property texts are joined with commas and
                                        // formatted by BusiUtil.
                                        String propertyList = firstPropertyDropDown.getText()+","+categoryView.getText()+","+brandView.getText()+","+customProperty2View.getText()+","+customProperty3View.getText();
                                        intent.putExtra("PropertyList",BusiUtil.formatPropertyList(propertyList));

                                        intent.putExtra("CurStoreCount",currentStoreCount);

                                        // Only row 0 is read, giving the main unit's name and sale
                                        // price.
                                        for (int i = 0; i < unitJSONArray.length(); i++) {
                                            if(i==0){
                                                try {
                                                    //默认单位
                                                    intent.putExtra("ProductUnitName",unitJSONArray.getJSONObject(i).get("UnitName").toString());
                                                    intent.putExtra("ProductSalePrice",unitJSONArray.getJSONObject(i).get("SalePrice").toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // The finished screen answers with request code 2000 and
                                        // result 1001, 1002 or 1003.
                                        intent.setClass(baseContext, CommonFinishedActivity.class);
                                        MerchandiseSaveActivity.this.startActivityForResult(intent, 2000);
                                    }else{
                                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                                BusinessData.RP_Message),1);
                                        finish();
                                    }
                                }else{
                                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                            BusinessData.RP_Message),1);
                                    finish();
                                }


                                // The list screen reloads after any plain save.
                                BaseListActivity.isRunReloadOnce = true;
                                BaseListActivity.reloadAtCurPage = true;

                                isCopyMode =false;
                                break;
                            case 1://新增
                                // Save-and-new: the layout is reset and the add form rebuilt, then
                                // setupAddMode prepares the buttons.
                                resetState();
                                queryBillNo();
                                subclassType = "AddMerchandise";
                                isAdd = true;
                                titleBar.setTitle("新增商品");
                                if(UserLoginInfo.getInstances().getIsDeadLine()
                                        && BusiUtil.getProductType() != 2 ){
                                    showTimeoutDialog();
                                }
                                titleBar.setBtnRightFirst(R.drawable.title_finish_btn, (View v) -> onAddSaveClick(v),"保存");

                                titleBar.setBtnRightSecond(false);

                                initSaveMenu();
                                isCopyMode =false;

                                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                        BusinessData.RP_Message),1);
                                setupAddMode();
                                break;
                            case 2://复制

                                // Save-and-copy: the entered values stay, identity and stock state
                                // are cleared, and the photo is removed.
                                subclassType = "AddMerchandise";

                                BaseListActivity.isRunReloadOnce = true;
                                BaseListActivity.reloadAtCurPage = true;
                                deleteLayout.setVisibility(View.GONE);
                                productId = "";

                                hasPendingIo = false;
                                hasChanged = false;
                                isReferenced = false;
                                hasEditedInitStock = false;
                                defaultInitStockArray = null;

                                photoView.setImageResource(R.drawable.default_upload_photo);
                                imageUrl = "";

                                // A serial product keeps empty arrays instead of null, which makes
                                // fillInitStockArray return early until warehouses are chosen
                                // again.
                                if(snManageState==1){
                                    detailArray = new JSONArray();
                                    classList = new JSONArray();
                                }else{
                                    detailArray = null;
                                    classList = null;
                                }
                                snJSONArray = null;
                                queryBillNo();
                                titleBar.setBtnRightSecond(false);
                                titleBar.setTitle("复制新增商品");
                                titleBar.setBtnRightFirst(R.drawable.title_finish_btn, (View v) -> onCopySaveClick(v),"保存");
                                // Outside account state 0, product types other than 2 hide the
                                // serial row for products without serials.
                                if(state != 0 && 2 != BusiUtil.getProductType() && snManageState != 1){
                                    LinearLayout snManageLayout = (LinearLayout)findViewById(R.id.sn_manage_ll) ;
                                    snManageLayout.setVisibility(View.GONE);
                                }

                                initSaveMenu();
                                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                        BusinessData.RP_Message),1);
                                setupCopyMode();
                                break;
                        }
                    }else if("ACT_Config_Sn".equals(busiData.getActionName())){
                        // Serial setting: 0 turns the serial feature off, 1 on; other values leave
                        // isOpenSn unchanged.
                        JSONObject jsonObject = busiData.getData().getJSONObject("Data");
                        // 0:不开启序列号
                        // 1：始终开启
                        int configValue = jsonObject.getInt("ConfigValue");
                        if(configValue==0)
                            isOpenSn = false;
                        else if(configValue==1)
                            isOpenSn = true;

                        LinearLayout serialLineView = (LinearLayout)findViewById(R.id.serial_no_line);

                        // Product type 2 never shows serial rows.
                        if(isOpenSn&&2!=BusiUtil.getProductType()){//门店套餐不显示序列号
                            serialLineView.setVisibility(View.VISIBLE);//需要显示序列号
                            findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
                        }else{
                            serialLineView.setVisibility(View.GONE);//不需要显示序列号
                            findViewById(R.id.serial_tip).setVisibility(View.GONE);
                        }

                        // The detail of a viewed product loads only now, so setDetailPage sees the
                        // serial setting.
                        if(subclassType.equals("ViewMerchandiseDetail")){
                            queryDetailPage();
                        }
                    }else if("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())){
                        // Upload answer: a non-empty URL is loaded into the photo view and marked
                        // pending so imageLoaded caches it once.
                        imageUrl = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
                        if(StringUtil.isStringNotEmpty(imageUrl)){
                            isPendingImage = true;
                            AsyncImageLoader.loadImageByPicasso(photoView,imageUrl,R.drawable.no_photo,this);
                        }else{
                            photoView.setImageResource(R.drawable.no_photo);
                        }

                    }else if("ACT_isRefByBills".equals(busiData.getActionName())){
					/* Result	bool	判断是否被单据引用过 */
                        isReferenced = busiData.getData().getBoolean(BusinessData.PARAM_DATA);
                    }else if("ACT_isProductInWaitIOBill".equals(busiData.getActionName())){
                        // Pending stock-in/out status for this product.
                        hasPendingIo = busiData.getData().getBoolean(BusinessData.PARAM_DATA);
                    }else if(SalesProfitBusiness.ACT_QueryMerchandiseStockDetail.equals(busiData.getActionName())){
                        // Stock per warehouse; stopped warehouses are removed before
                        // isSnCountMatched compares counts.
                        stockArray  = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);//仓库库存信息详情

                        removeStoppedStockDetails();
                    }
                }else{
                    // Any failed answer clears the guard so the user can submit again.
                    isPropertyChanged = false;
                    //网络不好时，提示切换成兼容模式
                    if(BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,
                            UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)
                            && login_flag == false
                            && "ACT_SaveMerchandise".equals(busiData.getActionName())
                            && "网络连接失败，请检查网络设置!".equals(busiData.getData().getString(
                            BusinessData.RP_Message))){//当前是在线模式
                        // Offered only in online mode, not logged out (login_flag false), for a
                        // failed save with the exact network failure message.
                        confirm("当前为在线模式",
                                getResources().getString(R.string.internet_link_error),
                                "切换至兼容模式", "关闭", (di, i) ->
                                {
                                    switchToCompatibleMode(di, i);
                                }, null);

                    }else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())){
                        // Other failures show the server message, except failed tracking records.
                        sendMessageToActivity(busiData.getData().getString(
                                BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Raises the keyboard for the name field.
	 */
	private void showSoftKeyboard() {
		InputMethodManager inputManager =(InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(nameEdit2, 0);
	}

	/**
	 * Plain save from the edit-mode button.
	 */
	private void onEditSaveClick(View v){
		saveMode=0;
		saveMerchandise();
	}

	private void onAddSaveClick(View v){
		saveMode=0;
		saveMerchandise();
	}

	private void onCopySaveClick(View v){
		saveMode=0;
		saveMerchandise();
	}

	/**
	 * Saves compatible mode for this user in preferences and updates the title bar to match.
	 */
	private void switchToCompatibleMode(DialogInterface dialog, int i) {
		AndroidUtil.showToastMessage(baseContext,"已切换至兼容模式",1);
		BusiUtil.setSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,false);
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTopView();
	}

	/**
	 * Rebuilds the page as a blank add form. resetState reinflates the layout and reruns
	 * getAllViews and initData, then the title, timeout dialog, save button and more menu are set
	 * up again.
	 */
	private void setupAddMode() {
		resetState();
		queryBillNo();
		subclassType = "AddMerchandise";
		isAdd = true;

		titleBar.setTitle("新增商品");

		if(UserLoginInfo.getInstances().getIsDeadLine()
				&& BusiUtil.getProductType() != 2 ){
			showTimeoutDialog();
		}

		// The new save button starts a plain save.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				saveMode = 0;
				saveMerchandise();
			}
		},"保存");

		titleBar.setBtnRightSecond(false);

		initSaveMenu();
		// The code for the next product is built without class initials.
		isCopyMode = false;
	}

	/**
	 * Keeps the entered values but drops the product id, references, pending-bill status, photo
	 * and stock data so the next save creates a new product.
	 */
	private void setupCopyMode() {
		subclassType = "AddMerchandise";

		BaseListActivity.isRunReloadOnce = true;
		BaseListActivity.reloadAtCurPage = true;
		deleteLayout.setVisibility(View.GONE);
		productId = "";
		hasPendingIo = false;
		hasEditedInitStock = false;
		isReferenced = false;
		defaultInitStockArray = null;

		photoView.setImageResource(R.drawable.default_upload_photo);
		imageUrl = "";
		// Serial products get empty arrays, non-serial products null, matching what the stock
		// builders expect.
		if(snManageState==1){
			detailArray = new JSONArray();
			classList = new JSONArray();
		}else{
			detailArray = null;
			classList = null;
		}
		snJSONArray = null;
		queryBillNo();
		titleBar.setBtnRightSecond(false);
		titleBar.setTitle("复制新增商品");
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				saveMode = 0;
				saveMerchandise();
			}},"保存");

		// Same serial row rule as in the save-and-copy branch.
		if(state != 0 && 2 != BusiUtil.getProductType() && snManageState != 1){
			LinearLayout snManageLayout = (LinearLayout)findViewById(R.id.sn_manage_ll) ;
			snManageLayout.setVisibility(View.GONE);
		}

		// The initial stock summary is redrawn after the stock arrays were cleared.
		refreshInitStockView();
		initSaveMenu();
	}

	// 去掉已停用的仓库库存明细
	private void removeStoppedStockDetails() throws JSONException {
		// Keeps only rows whose IsStop is not 1 (a missing IsStop counts as 0). Example: rows with
		// IsStop 0, 1 and none leave two rows. A null stockArray stays null.
		JSONArray workArray;
		workArray = new JSONArray();
		if(stockArray != null) {
			for (int i = 0; i < stockArray.length(); i++) {
				JSONObject jsonObject = stockArray.getJSONObject(i);
				int isStop = BusiUtil.getValue(jsonObject, "IsStop", 0);

				if(isStop != 1){
					workArray.put(jsonObject);
				}
			}

			stockArray = workArray;
		}
	}



	/**
	 * Declared final; no assignment is shown in this class.
	 */
	private final String settingKey;
	List<DropDownView> propertyDropDownList;
	JSONArray resultJSONArray;
	/**
	 * Initial stock rows from the loaded detail; only logged here.
	 */
	JSONArray listJSONArray;	// 期初库存的集合
	private boolean hasInitState;

	private void loadDefaultClass(JSONObject jsonObject) {
		try {
			// The server key is spelled DefaulstProductClassList. Copy mode (pageMode 4) skips it
			// so the copied class stays.
			if (jsonObject.has("DefaulstProductClassList")
					&& pageMode != 4) {
				JSONArray classList = jsonObject.getJSONArray("DefaulstProductClassList");
				// Only the first default class is used; an empty list changes nothing.
				if (classList.length() > 0) {
					this.classId = classList.getJSONObject(0).getString("ClassId");
					this.className = classList.getJSONObject(0).getString("ClassName");

					billNoTextView.setText(buildBillNo(className));
					classDropDown.setText(className, true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the page read-only from the product detail: name, code, class, remark, state, serial
	 * flag, properties, specification, photo and units, then locks every input. The unit array it
	 * stores is what restoreUnitDisplay reads at the end.
	 */
	public void setDetailPage(BusinessData bData) throws JSONException {
		// 设置详细信息的查看页面
		JSONObject detailJsonObject = bData.getData().getJSONObject("Data");
		// 产品名称
		String productName = detailJsonObject.getString("ProductName");
		// The stored product code replaces the code pattern.
		billNo = detailJsonObject.getString("ProductCode");
		// Warning rows are taken only when present; otherwise the old array stays.
		if (detailJsonObject.has("ProductWarningList"))
			warehouseStockWarnArray = detailJsonObject
					.getJSONArray("ProductWarningList");
		// 规格
		String productForm = "";
		if (detailJsonObject.has("ProductForm"))
			productForm = detailJsonObject.getString("ProductForm");
		// 分类Id
		classId = detailJsonObject.getString("ClassId");
		// 分类名称
		if (detailJsonObject.has("ClassName"))
			className = detailJsonObject.getString("ClassName");
		String productRemark = (detailJsonObject.has("ProductRemark")) ? detailJsonObject
				.getString("ProductRemark") : "";
		// ProductState, SNManage and Property1 to 5 are required; a missing one throws and stops
		// the fill.
		this.productState = detailJsonObject.getInt("ProductState");
		this.snManageState = detailJsonObject.getInt("SNManage");
		this.isSnManaged = this.snManageState == 1;
		// The five property ids fill the same fields the pickers write.
		this.customPropertyName = detailJsonObject.getString("Property1");
		this.propertyValue2 = detailJsonObject.getString("Property2");
		this.propertyValue3 = detailJsonObject.getString("Property3");
		this.fourthPropertyId = detailJsonObject.getString("Property4");
		this.fifthPropertyId = detailJsonObject.getString("Property5");
		String propertyText1 = detailJsonObject.getString("PropertyText1");
		String propertyText2 = detailJsonObject.getString("PropertyText2");
		String propertyText3 = detailJsonObject.getString("PropertyText3");
		String propertyText4 = detailJsonObject.getString("PropertyText4");
		String propertyText5 = detailJsonObject.getString("PropertyText5");
		// No property ids: the entity holds only the specification text.
		if(StringUtil.isStringEmpty(this.customPropertyName)
				&& StringUtil.isStringEmpty(this.propertyValue2)
				&& StringUtil.isStringEmpty(this.propertyValue3)
				&& StringUtil.isStringEmpty(this.fourthPropertyId)
				&& StringUtil.isStringEmpty(this.fifthPropertyId)){
			this.specificationEntity = new OrderProductSpecificationEntity(productForm);
		}else{
			this.specificationEntity = new OrderProductSpecificationEntity(productForm,
					this.customPropertyName,propertyText1,
					this.propertyValue2,propertyText2,
					this.propertyValue3,propertyText3,
					this.fourthPropertyId,propertyText4,
					this.fifthPropertyId,propertyText5);
		}
		// The specification row shows the entity text when there is any id or text, else "无".
		if(StringUtil.isStringNotEmpty(this.customPropertyName)
				|| StringUtil.isStringNotEmpty(this.propertyValue2)
				|| StringUtil.isStringNotEmpty(this.propertyValue3)
				|| StringUtil.isStringNotEmpty(this.fourthPropertyId)
				|| StringUtil.isStringNotEmpty(this.fifthPropertyId)
				|| StringUtil.isStringNotEmpty(this.fifthPropertyId)
				|| StringUtil.isStringNotEmpty(productForm)){
			this.specificationView.setText(this.specificationEntity.toString(),false);
		}else{
			this.specificationView.setText("无",false);
		}
		this.specificationView.setClickable(false);
		// View mode shows the property switch as text instead of the image.
		TextView multiPropertyText = (TextView) findViewById(R.id.multi_property_text);
		multiPropertyText.setVisibility(View.VISIBLE);
		multiPropertyStateImage.setVisibility(View.GONE);
		// No property ids means properties are off for this product; otherwise each property with
		// text is shown read-only and empty ones are hidden.
		if(StringUtil.isStringEmpty(this.customPropertyName)
				&& StringUtil.isStringEmpty(this.propertyValue2)
				&& StringUtil.isStringEmpty(this.propertyValue3)
				&& StringUtil.isStringEmpty(this.fourthPropertyId)
				&& StringUtil.isStringEmpty(this.fifthPropertyId)){//说明是没有启用多属性
			this.isPropertyOpen = false;
			multiPropertyText.setText("停用");
			this.multiPropertyStateImage.setImageResource(R.drawable.unable);
			this.propertyLayout.setVisibility(View.GONE);
		}else{
			this.isPropertyOpen = true;
			multiPropertyText.setText("启用");
			this.multiPropertyStateImage.setImageResource(R.drawable.able);
			if(StringUtil.isStringNotEmpty(propertyText1)){
				this.firstPropertyDropDown.setVisibility(View.VISIBLE);
				this.firstPropertyDropDown.setText(StringUtil.replaceNullStr(propertyText1),false);
				this.firstPropertyDropDown.setState(false,false);
				this.firstPropertyDropDown.setClickable(false);
			}else{
				this.firstPropertyDropDown.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText2)){
				this.categoryView.setVisibility(View.VISIBLE);
				this.categoryView.setText(StringUtil.replaceNullStr(propertyText2),false);
				this.categoryView.setState(false,false);
				this.categoryView.setClickable(false);
			}else{
				this.categoryView.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText3)){
				this.brandView.setVisibility(View.VISIBLE);
				this.brandView.setText(StringUtil.replaceNullStr(propertyText3),false);
				this.brandView.setState(false,false);
				this.brandView.setClickable(false);
			}else{
				this.brandView.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText4)){
				this.customProperty2View.setVisibility(View.VISIBLE);
				this.customProperty2View.setText(StringUtil.replaceNullStr(propertyText4),false);
				this.customProperty2View.setState(false,false);
				this.customProperty2View.setClickable(false);
			}else{
				this.customProperty2View.setVisibility(View.GONE);
			}
			if(StringUtil.isStringNotEmpty(propertyText5)){
				this.customProperty3View.setText(StringUtil.replaceNullStr(propertyText5),false);
				this.customProperty3View.setState(false,false);
				this.customProperty3View.setClickable(false);
			}else{
				this.customProperty3View.setVisibility(View.GONE);
			}
		}
		// No ProductImg leaves the previous URL in place.
		if (detailJsonObject.has("ProductImg"))
			imageUrl = detailJsonObject.getString("ProductImg");

		// Units are replaced before restoreUnitDisplay reads them.
		unitJSONArray = detailJsonObject.getJSONArray("UnitList");
		listJSONArray = detailJsonObject.getJSONArray("InitStock");

		Log.d("listJSONArray", "从库里获取的" + listJSONArray.toString());

		// Required-field marks are hidden in view mode.
		findViewById(R.id.mustInput_name).setVisibility(View.GONE);
		findViewById(R.id.mustInput_code).setVisibility(View.GONE);

		nameEdit2.setText(productName);
		billNoTextView.setText(StringUtil.replaceNullStr(billNo));
		productFormEdit.setText(StringUtil.replaceNullStr(productForm));
		classDropDown.setText(StringUtil.replaceNullStr(className), false);
		((FormRemarkEditText) findViewById(R.id.remark))
				.setText(productRemark);

		((TextView) findViewById(R.id.stop_text)).setVisibility(View.VISIBLE);
		findViewById(R.id.stop_text_ll).setVisibility(View.VISIBLE);
		stopStateImage.setVisibility(View.GONE);
		// State is shown as text; the switch image is hidden in view mode.
		if (1 == productState) {
			((TextView)findViewById(R.id.stop_text)).setText("启用");
			stopStateImage.setImageResource(R.drawable.able);
		} else {
			((TextView)findViewById(R.id.stop_text)).setText("停用");
			stopStateImage.setImageResource(R.drawable.unable);
		}
		TextView serialNoStopTextView = ((TextView)findViewById(R.id.serial_no_stop_text));
		serialNoStopTextView.setVisibility(View.VISIBLE);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.VISIBLE);
		LinearLayout sn_manage_ll = (LinearLayout)findViewById(R.id.sn_manage_ll);
		LinearLayout serialNoLine = (LinearLayout)findViewById(R.id.serial_no_line);
		// Without the serial feature, or for product type 2, the serial line is hidden; otherwise
		// its row follows SNManage.
		if(!this.isOpenSn || BusiUtil.getProductType() == 2){
			serialNoLine.setVisibility(View.GONE);
		}else{
			serialNoStopStateImage.setVisibility(View.GONE);
			if(this.snManageState == 1){
				serialNoStopStateImage.setImageResource(R.drawable.able);
				serialNoLine.setVisibility(View.VISIBLE);
				serialNoStopTextView.setText("启用");
				sn_manage_ll.setVisibility(View.VISIBLE);
			}else if(this.snManageState == 0){
				serialNoStopStateImage.setImageResource(R.drawable.unable);
				serialNoStopTextView.setText("停用");
				sn_manage_ll.setVisibility(View.GONE);
			}
		}

		// loadDrawable may return a cached image at once; otherwise imageLoaded sets it later.
		if (StringUtil.isStringNotEmpty(imageUrl)) {
			imageLoader = new AsyncImageLoader(this,isHidePicture);
			defaultDrawable = imageLoader.loadDrawable(photoView, imageUrl, this,false);
			if (defaultDrawable != null) {
				photoView.setImageDrawable(defaultDrawable);
			}
		} else {
			photoView.setImageResource(R.drawable.no_photo);
		}

		TextView multiProperttyText = (TextView) findViewById(R.id.multi_property);
		TextView stoptext = (TextView) findViewById(R.id.stop);
		TextView serialNoText1 = (TextView) findViewById(R.id.sn_stop_label);//序列号

		ImageView serialNoImage = (ImageView)findViewById(R.id.sn_icon) ;
		// The serial icon shows only when the feature is on and the product uses serials.
		if(isOpenSn && snManageState==1){
			serialNoImage.setVisibility(View.VISIBLE);
		}else{
			serialNoImage.setVisibility(View.GONE);
		}
		findViewById(R.id.serial_tip).setVisibility(View.GONE);

		// Must run after unitJSONArray is set above.
		restoreUnitDisplay();
		nameEdit2.setState(false, false);
		billNoTextView.setEnabled(false);
		productFormEdit.setState(false, false);
		classDropDown.setState(false, false);
		classDropDown.setClickable(false);
		specificationView.setState(false, false);
		specificationView.setClickable(false);
		unitDropDown.setState(false,false);
		// A multi-unit row stays clickable so the unit list can still be viewed.
		if(!multiUnit)
			unitDropDown.setClickable(false);
		else
			unitDropDown.setClickable(true);
		multiPropertyStateImage.setEnabled(false);

		((FormRemarkEditText) findViewById(R.id.remark)).setCanEdit(false);// 不可编辑

		// 期初库存相关设置
		initStockView.setState(false, false);

		barCodeDropDown.setState(false,false);
		categoryDropDown.setState(false,false);

		MenuView snManageMenuView = (MenuView) findViewById(R.id.sn_manage);
		snManageMenuView.setState(false, false);
		// Both branches show the serial detail label; the initial-stock row reads initial cost
		// when state is 0 or type 2 with serials on.
		if((state == 0 || 2 == BusiUtil.getProductType()) && isOpenSn && snManageState==1){
			snManageMenuView.setLabel("序列号详情");
			initStockView.setLabelWithoutClearHint("期初成本");
		}else{
			snManageMenuView.setLabel("序列号详情");
			initStockView.setLabelWithoutClearHint("期初库存");
		}
		updatePriceVisibility();
		// Hides the keyboard, which may have been raised for a field that is now locked.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEdit2.getWindowToken(), 0);
	}


	// 添加商品时对于界面元素显示样式的维护
	private void enableEditing() {
		// Reverses setDetailPage's locks for editing: shows required marks, unlocks fields,
		// refills price fields from unit row 0, and rewires the property rows to the
		// selectPropertyN handlers. With serials on it also reloads the serial list.
		findViewById(R.id.mustInput_name).setVisibility(View.VISIBLE);
		((FormEditText)findViewById(R.id.barcode_nomulti)).setVisibility(View.GONE);
		findViewById(R.id.mustInput_code).setVisibility(View.VISIBLE);

		// Remark view; "无" placeholders are cleared below so they are not saved as text.
		FormRemarkEditText remarkTemp = (FormRemarkEditText) findViewById(R.id.remark);

		// 设置状态可编辑
		nameEdit2.setState(true, false);

		billNoTextView.setEnabled(true);

		// "无" is the read-only placeholder and must not remain as the form value.
		if (productFormEdit.getText().equals("无")) {
			productFormEdit.setText("");
		}
		// An existing barcode brings its inline row back.
		if(StringUtil.isStringNotEmpty(barCodeEditText.getText().toString())){
			barcodeLayout.setVisibility(View.VISIBLE);
		}
		productFormEdit.setState(true, false);
		barCodeDropDown.setState(true, false);
		barCodeDropDown.setClickable(true);
		barCodeDropDown.setDisable(true);
		// The price row keeps its locked look but stays clickable, since prices are edited on
		// their own screen.
		categoryDropDown.setState(false, false);
		categoryDropDown.setClickable(true);
		categoryDropDown.setDisable(true);
		classDropDown.setState(true, false);
		classDropDown.setArrawVisible(true);
		unitDropDown.setState(true, false);
		unitDropDown.setArrawVisible(true);
		specificationView.setState(true, false);
		specificationView.setArrawVisible(true);
		multiPropertyStateImage.setEnabled(true);

		// 期初库存相关设置
		initStockView.setClickable(true);
		// Initial stock and warning rows open their own screens, so they are made clickable.
		initStockView.setDisable(true);
		initCostView.setClickable(true);
		initCostView.setDisable(true);

		remarkTemp.setCanEdit(true);

		specificationView.setClickable(true);
		unitDropDown.setClickable(true);
		classDropDown.setClickable(true);

		// 未加载图片时显示默认上传图片
		if (defaultDrawable == null)
			photoView.setImageResource(R.drawable.default_upload_photo);
		// Repeats the unlock of the initial stock row.
		initStockView.setState(true, false);

		// Text labels for state and serials are hidden and the switch images shown again.
		TextView stopTextView = (TextView) findViewById(R.id.stop_text);
		findViewById(R.id.stop_text_ll).setVisibility(View.GONE);
		stopTextView.setVisibility(View.GONE);
		stopStateImage.setVisibility(View.VISIBLE);
		serialNoStopStateImage.setVisibility(View.VISIBLE);
		TextView serialNoStopTextView = (TextView) findViewById(R.id.serial_no_stop_text);
		findViewById(R.id.serial_no_stop_text_ll).setVisibility(View.GONE);
		unitDropDown.setClickable(true);
		// Price fields become editable; their gravity differs from the read-only layout.
		salePriceEdit.setGravity(Gravity.CENTER);
		salePriceEdit.setState(true,false);

		FormEditText pfPriceEdit = (FormEditText)findViewById(R.id.pf_price);
		pfPriceEdit.setGravity(Gravity.RIGHT);
		pfPriceEdit.setState(true,false);

		FormEditText lowPriceEdit = (FormEditText)findViewById(R.id.low_sale_price);
		lowPriceEdit.setGravity(Gravity.CENTER);
		lowPriceEdit.setState(true, false);

		FormEditText costPriceEdit = (FormEditText)findViewById(R.id.cost_price);
		costPriceEdit.setGravity(Gravity.CENTER);
        costPriceEdit.setState(true,false);

		// Prices come from unit row 0 in edit format; an empty array gives empty fields.
		try {
			salePriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("SalePrice"),MoneyDecimalDigits));

			lowPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("LowerPrice"),MoneyDecimalDigits));

			pfPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("PFPrice"),MoneyDecimalDigits));

			costPriceEdit.setText(StringUtil.parseMoneyEdit(unitJSONArray.length() == 0 ? ""
					: unitJSONArray.getJSONObject(0).getString("BuyPrice"),MoneyDecimalDigits));
		}catch (JSONException e){
			e.printStackTrace();
		}

		// The barcode field and scan button come back.
		barCodeEditText.setEnabled(true);
		if (barCodeEditText.getText().toString().equals("无"))
			barCodeEditText.setText("");

		if (remarkTemp.getText().toString().equals("无"))
			remarkTemp.setText("");

		findViewById(R.id.bar_code_btn).setVisibility(View.VISIBLE);

		barCodeEditText.setGravity(Gravity.LEFT);

		TextView multiTextView = (TextView) findViewById(R.id.bar_code_lable);
		TextView serialNoTextView1 = (TextView) findViewById(R.id.sn_stop_label);
		TextView multiProperttyText = (TextView) findViewById(R.id.multi_property);
		TextView stoptext = (TextView) findViewById(R.id.stop);
		((TextView)findViewById(R.id.multi_property_text)).setVisibility(View.GONE);
		multiPropertyStateImage.setVisibility(View.VISIBLE);

		// Property rows get new listeners using fixed index pickers, replacing the ones set by
		// initPropertyNameList.
		firstPropertyDropDown.setState(true,false);
		firstPropertyDropDown.setClickable(true);
		firstPropertyDropDown.setArrawVisible(true);
		firstPropertyDropDown.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyOne(paramView);
			}
		});

		categoryView.setState(true,false);
		categoryView.setArrawVisible(true);
		categoryView.setClickable(true);
		categoryView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyTwo(paramView);
			}
		});

		brandView.setState(true,false);
		brandView.setArrawVisible(true);
		brandView.setClickable(true);
		brandView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyThree(paramView);
			}
		});

		customProperty2View.setState(true,false);
		customProperty2View.setArrawVisible(true);
		customProperty2View.setClickable(true);
		customProperty2View.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyFour(paramView);
			}
		});

		customProperty3View.setState(true,false);
		customProperty3View.setArrawVisible(true);
		customProperty3View.setClickable(true);
		customProperty3View.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				selectPropertyFive(paramView);
			}
		});

		// With properties switched on, all five rows are shown, including those empty in the
		// loaded detail.
		if(isPropertyOpen){
			this.firstPropertyDropDown.setVisibility(View.VISIBLE);
			this.categoryView.setVisibility(View.VISIBLE);
			this.brandView.setVisibility(View.VISIBLE);
			this.customProperty2View.setVisibility(View.VISIBLE);
			this.customProperty3View.setVisibility(View.VISIBLE);
		}

		// The serial tip follows the feature setting.
		if(isOpenSn){
			findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
		}
		// Serials on: the row is shown and the serial list reloaded so classList is current for
		// saving.
		if(isOpenSn && snManageState == 1){//启用序列号
			LinearLayout sn_manage_ll = (LinearLayout)findViewById(R.id.sn_manage_ll);
			sn_manage_ll.setVisibility(View.VISIBLE);
			// The serial menu item is shown only for state 0 or type 2.
			if(state == 0 ||  2 == BusiUtil.getProductType())
				findViewById(R.id.sn_manage).setVisibility(View.VISIBLE);
			loadProductSn();
		}
		//序列号管理
		MenuView  snManageMenuView = (MenuView) findViewById(R.id.sn_manage);
		// Labels depend on the same state, type and serial test as in setDetailPage.
		snManageMenuView.setState(true, false);
		if((state == 0 || 2 == BusiUtil.getProductType()) && isOpenSn && snManageState==1){
			snManageMenuView.setLabel("期初库存序列号");
			initStockView.setLabelWithoutClearHint("期初成本");
		}else{
			snManageMenuView.setLabel("序列号管理");
			initStockView.setLabelWithoutClearHint("期初库存");
		}
		// Price rows are hidden again by permission after being unlocked.
		updatePriceVisibility();
	}

	/**
	 * Property 1 picker; does nothing until the property names have loaded. A missing entry sends
	 * an empty column name.
	 */
	private void selectPropertyOne(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				// JSONException here leaves columnName empty but still opens the picker.
				columnName = propertyNameArray.getJSONObject(0).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.customPropertyName);
			intent.putExtra("Name",firstPropertyDropDown.getText());
			// Request code 0 matches PROPERTY1.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Property 2 picker, reading entry 1 and answering under request code 1.
	 */
	private void selectPropertyTwo(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(1).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.propertyValue2);
			intent.putExtra("Name", categoryView.getText());
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Property 3 picker, entry 2, request code 2.
	 */
	private void selectPropertyThree(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(2).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.propertyValue3);
			intent.putExtra("Name", brandView.getText());
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Property 4 picker, entry 3, request code 3.
	 */
	private void selectPropertyFour(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(3).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId",this.fourthPropertyId);
			intent.putExtra("Name", customProperty2View.getText());
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Property 5 picker, entry 4, request code 4.
	 */
	private void selectPropertyFive(View v){
		if(propertyNameArray != null){
			String columnName = "";
			try {
				columnName = propertyNameArray.getJSONObject(4).getString("ColumnName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(WiseActions.CommonSelect_Action);
			intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
			intent.putExtra("ColumnName",columnName);
			intent.putExtra("SelectedId", this.fifthPropertyId);
			intent.putExtra("Name", customProperty3View.getText());
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * Validates, fills in unit, serial and initial stock data, then submits once. The order
	 * matters: the barcode goes into unit row 0 before arrays are built, serial and stock arrays
	 * are filled from classList before the unit array is normalised, and the guard is set just
	 * before the request.
	 */
	private void saveMerchandise() {
		// Values read once from the views and passed to validateInput and the request.
		final String billNo1, productName, productFrom, productRemark;
		// 获取界面上的信息
		productName = nameEdit2.getText().toString();
		// The code is read from the code view, which may show an edited pattern.
		billNo1 = billNoTextView.getText().toString();

		// Product type 2 uses the free text form instead of the specification entity.
		String productSpecification = specificationEntity.getProductSpecification();
		if(BusiUtil.getProductType() == 2){
			productSpecification = productFormEdit.getText().toString();
		}
		productFrom = productSpecification;
		// The remark is sent as typed; enableEditing removes the "无" placeholder first.
		productRemark = ((FormRemarkEditText)findViewById(R.id.remark)).getText().toString();

		// 输入有效性检查
		if (validateInput(productName,billNo1, "", "", "", "", barCodeEditText.getText().toString())) {

			// Single unit: the barcode field becomes row 0's BarCode, unless the row came from
			// autofill.
			if(!multiUnit && !hasNoUnit && unitJSONArray !=null){
				try {
					unitJSONArray.getJSONObject(0).put("BarCode", barCodeEditText.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Autofill without a chosen unit: a single row with the looked-up unit name, empty id
			// and empty prices is sent instead.
			if(hasNoUnit && unitJSONArray.length() <= 0){
				JSONObject temp = new JSONObject();
				try {
					newUnitArray = new JSONArray();
					temp.put("SalePrice","");
					temp.put("PFPrice", "");
					temp.put("LowerPrice", "");
					temp.put("BuyPrice","");
					temp.put("UnitName",unitName);
					temp.put("UnitId","");
					temp.put("BarCode",barCodeEditText.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The new row is added even if a put failed above.
				newUnitArray.put(temp);
				unitJSONArray = newUnitArray;

			}
			// Serial rows are flattened first, then initial stock rows filled from the same
			// classList.
			buildSnJsonArray();// 构造序列号集合
			fillInitStockArray();// 填充期初库存集合

			// normalizeUnitArray adjusts the unit rows just before sending.
			normalizeUnitArray();

			// 防止重复提交
			if(isPropertyChanged){
				// A save already in flight stops here; the guard clears when the server answers.
				return;
			}else{
				isPropertyChanged = true;
			}
			try {
				// Everything goes in one request; the answer is handled as ACT_SaveMerchandise.
				saleAndStorageBusiness.addMerchandise(productId,state,billNo1, productName,this.classId,
						productFrom,productRemark,productState,snManageState,
						customPropertyName,propertyValue2,propertyValue3,fourthPropertyId,fifthPropertyId,imageUrl, unitJSONArray,
						snJSONArray, detailArray, warehouseStockWarnArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * View mode always shows the initial value row; other modes show it only with initial-stock
	 * permission and otherwise hide the serial row too.
	 */
	private void updateInitValueVisibility() {
		if(!this.subclassType.equals("ViewMerchandiseDetail")
				&& !BusiUtil.getPermByMenuId(this.menuId,BusiUtil.PERM_INIT_STOCK)){
			findViewById(R.id.init_value).setVisibility(View.GONE);
			findViewById(R.id.sn_manage_ll).setVisibility(View.GONE);
		}else{
			findViewById(R.id.init_value).setVisibility(View.VISIBLE);
		}
	}

    List<DropDownView> itemViews;
    /**
     * Used as the cache file name when the uploaded photo loads; resetState sets it to "".
     */
    String buyId;
    private String productName;
    private ImageView extraImageView;
    private DropDownView firstDropDownView;
    private DropDownView secondDropDownView;

    /**
     * Flattens classList into one object per serial, carrying branch, warehouse, serial id (when
     * present), number, state, remark and delete flag. Example: two warehouses with 3 and 0
     * serials give 3 objects.
     */
    private void buildSnJsonArray() { // 将各仓库的序列号列表转换为json array
        // Serials off sends no serial list.
        if (this.snManageState == 0) {
            snJSONArray = null;
            return;
        }
        // Null or empty classList leaves snJSONArray as it was.
        if (classList == null || classList.length() == 0) {
            return;
        }
        // A new array each call, so rebuilding does not duplicate rows.
        snJSONArray = new JSONArray();
        JSONObject tmpObj = null;
        String warehouseId = "";
        JSONArray snArray = null;
        JSONObject joj = null;
        for (int index = 0; index < this.classList.length(); index++) {
            try {
                tmpObj = this.classList.getJSONObject(index);
                warehouseId = tmpObj.getString("WarehouseId");
                snArray = tmpObj.getJSONArray("SnList");
                // Warehouses without serials add nothing.
                if (snArray == null || snArray.length() == 0) {
                    continue;
                }
                // SerialNo, SerialState, SerialRemark and IsDel are required; a missing one throws
                // and skips the rest of that warehouse.
                for (int g = 0; g < snArray.length(); g++) {
                    joj = new JSONObject();
                    joj.put("BranchId", tmpObj.getString("BranchId"));
                    if (snArray.getJSONObject(g).has("SerialId")) {
                        joj.put("SerialId", snArray.getJSONObject(g).getString("SerialId"));
                    }
                    joj.put("WarehouseId", warehouseId);
                    joj.put("SerialNo", snArray.getJSONObject(g).getString("SerialNo"));
                    joj.put("SerialState", snArray.getJSONObject(g).getInt("SerialState"));
                    joj.put("SerialRemark", snArray.getJSONObject(g).getString("SerialRemark"));
                    joj.put("IsDel", snArray.getJSONObject(g).getInt("IsDel"));
                    snJSONArray.put(joj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks that serial counts fit the stock. After an edit in this session, a referenced product
     * needs every warehouse's SNCount to equal its StockCount, and an unreferenced one needs
     * classList and detailArray to match one to one with InitStock equal to SNCount. Without edits
     * it defers to isStockSnMatched.
     */
    private boolean isSnCountMatched() throws JSONException {
        boolean isMatched = true;
        if (this.hasEditedInitStock || this.hasStartWarehouseSelectActivity) {
            if (this.isReferenced) {
                // Referenced: both arrays must exist.
                if (this.classList == null || this.stockArray == null) {
                    return false;
                }
                int count = this.classList.length();
                // More serial warehouses than stock rows can't all match.
                if (count > this.stockArray.length()) {
                    return false;
                }
                int index = 0;
                JSONObject snObj;
                JSONObject stockObj;
                for (int f = 0; f < count; f++) {
                    snObj = this.classList.getJSONObject(f);
                    // A warehouse missing from stock fails the check.
                    index = findStockIndex(snObj.getString("WarehouseId"));
                    if (-1 == index) {
                        return false;
                    }
                    stockObj = this.stockArray.getJSONObject(index);
                    // Example: 5 in stock and 4 serials fails.
                    if (stockObj.getInt("StockCount") != snObj.getInt("SNCount")) {
                        return false;
                    }
                }
            } else {
                // If either array is null, it passes only when both are null or the other is
                // empty.
                if (this.classList == null || this.detailArray == null) {
                    return (this.classList == null && this.detailArray == null)
                            || (this.classList == null && this.detailArray.length() == 0)
                            || (this.detailArray == null && this.classList.length() == 0);
                }

                int count = this.classList.length();
                // Unreferenced: one initial stock row per serial warehouse.
                if (count != this.detailArray.length()) {
                    return false;
                }
                int index = 0;
                JSONObject snObj;
                JSONObject detailObj;
                for (int f = 0; f < count; f++) {
                    snObj = this.classList.getJSONObject(f);
                    index = findInitStockIndex(snObj.getString("WarehouseId"));
                    if (-1 == index) {
                        return false;
                    }
                    detailObj = this.detailArray.getJSONObject(index);
                    if (detailObj.getInt("InitStock") != snObj.getInt("SNCount")) {
                        // A mismatched InitStock is overwritten with the serial count before
                        // returning false, so a repeated check may pass.
                        detailObj.put("InitStock", snObj.getInt("SNCount"));
                        return false;
                    }
                }
            }
        } else {
            // No edits: compares stock with serial counts as loaded.
            isMatched = isStockSnMatched();
        }
        return isMatched;
    }

    /**
     * Fails if any warehouse present in both arrays has a serial count unlike its stock count;
     * warehouses in only one array are ignored. A null array fails.
     */
    private boolean isStockSnMatched() throws JSONException {
        JSONObject tmpObj;
        JSONObject snObj;
        if (this.stockArray == null || this.classList == null) {
            return false;
        }
        for (int i = 0; i < this.stockArray.length(); i++) {
            tmpObj = this.stockArray.getJSONObject(i);
            for (int j = 0; j < this.classList.length(); j++) {
                snObj = this.classList.getJSONObject(j);
                if (snObj.getString("WarehouseId").equals(tmpObj.getString("WarehouseId"))
                        && snObj.getInt("SNCount") != tmpObj.getInt("StockCount")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Index of the first detailArray row for this warehouse, or -1.
     */
    private int findInitStockIndex(String warehouseId) throws JSONException {
        for (int i = 0; i < this.detailArray.length(); i++) {
            if (this.detailArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first stock row for this warehouse, or -1.
     */
    private int findStockIndex(String warehouseId) throws JSONException {
        for (int i = 0; i < this.stockArray.length(); i++) {
            if (this.stockArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * InitStock of the warehouse from originalStockArray, which callers check for null; a missing
     * warehouse falls back to its serial count.
     */
    private int getOriginalInitStock(final String warehouseId) {
        for (int i = 0; i < originalStockArray.length(); i++) {
            try {
                if (originalStockArray.getJSONObject(i).getString("WarehouseId").equals(warehouseId)) {
                    return originalStockArray.getJSONObject(i).getInt("InitStock");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A bad row is skipped; a warehouse not found uses the serial count instead.
        return getSnCountByWarehouse(warehouseId);
    }

    /**
     * Prepares initial stock before saving. Existing rows get InitStock and InitAmt recalculated
     * from serial counts when serials are on, and every row's InitStock is added to
     * currentStoreCount. Without detailArray and with serials on, one row per serial warehouse is
     * built, priced from defaults in edit mode and at 0.00 when adding.
     */
    private void fillInitStockArray() {
        JSONObject obj;
        JSONObject tmp;
        int i;
        String warehouseId;
        String price;
        String ivnAmt;
        int snCount = 0;
        if (this.detailArray != null) {
            // An empty array is sent as is.
            if (this.detailArray.length() == 0) {
                return;
            }
            for (i = 0; i < this.detailArray.length(); i++) {
                try {
                    obj = this.detailArray.getJSONObject(i);
                    // With serials on, the serial count overrides the entered stock.
                    if (this.isOpenSn && this.snManageState != 0) {
                        warehouseId = obj.getString("WarehouseId");
                        // A referenced product keeps its stored initial stock where known.
                        if (this.isReferenced && this.originalStockArray != null) {
                            snCount = getOriginalInitStock(warehouseId);
                        } else {
                            snCount = getSnCountByWarehouse(warehouseId);
                        }
                        // Example: price "2.50" and 4 serials give an amount of 10.
                        ivnAmt = calcInitAmt(snCount, obj.getString("InitPrice"));
                        obj.put("InitStock", StringUtil.intToString(snCount));
                        obj.put("InitAmt", ivnAmt);
                    }
                    // Counts accumulate across calls; currentStoreCount is not reset here.
                    this.currentStoreCount += StringUtil
                            .strToDouble(obj.get("InitStock").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Nothing to build without serials or warehouses.
            if (!this.isOpenSn || this.snManageState == 0 || this.classList == null) {
                return;
            }
            this.detailArray = new JSONArray();
            for (i = 0; i < this.classList.length(); i++) {
                tmp = new JSONObject();
                try {
                    warehouseId = this.classList.getJSONObject(i).getString("WarehouseId");
                    String branchId = this.classList.getJSONObject(i).getString("BranchId");
                    tmp.put("WarehouseId", warehouseId);
                    tmp.put("BranchId", branchId);
                    // Same count source rule as for existing rows.
                    if (this.isReferenced && this.originalStockArray != null) {
                        snCount = getOriginalInitStock(warehouseId);
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }
                    tmp.put("InitStock", snCount);
                    if (this.classList.getJSONObject(i).has("WarehouseName")) {
                        tmp.put("WarehouseName", this.classList.getJSONObject(i).getString(
                                "WarehouseName"));
                    }
                    if (this.classList.getJSONObject(i).has("BranchName")) {
                        tmp.put("BranchName", this.classList.getJSONObject(i).getString(
                                "BranchName"));
                    }
                    // Edit mode takes the stored initial price; adding starts at 0.00.
                    if (subclassType.equals("EditMerchandise")) {
                        price = getInitPriceByWarehouse(warehouseId);
                        ivnAmt = calcInitAmt(snCount, price);
                        tmp.put("InitPrice", price);
                        tmp.put("InitAmt", ivnAmt);
                    } else {
                        tmp.put("InitPrice", "0.00");
                        tmp.put("InitAmt", "0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.detailArray.put(tmp);
            }
        }
    }

    /**
     * Like fillInitStockArray, but for warehouse-select results: a count already in classList's
     * InitStock wins over the serial count, and ProductCount is copied too. It runs right after
     * classList is replaced.
     */
    private void fillInitStockBySn() {
        JSONObject obj;
        JSONObject tmp;
        int i;
        String warehouseId;
        String price;
        String ivnAmt;
        String branchId;
        int snCount = 0;
        if (detailArray != null) {
            if (detailArray.length() == 0) {
                return;
            }
            for (i = 0; i < detailArray.length(); i++) {
                try {
                    obj = detailArray.getJSONObject(i);
                    // Rows are left alone when serials are off.
                    if (!isOpenSn || snManageState == 0) {
                        continue;
                    }
                    warehouseId = obj.getString("WarehouseId");
                    // Example: a warehouse with InitStock 3 in classList keeps 3 even if it lists
                    // 5 serials.
                    if (hasWarehouseField(warehouseId, "InitStock")) {
                        snCount = getWarehouseIntField(warehouseId, "InitStock");
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }
                    ivnAmt = calcInitAmt(snCount, obj.getString("InitPrice"));
                    obj.put("InitStock", StringUtil.intToString(snCount));
                    obj.put("InitAmt", ivnAmt);
                    obj.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!isOpenSn || snManageState == 0 || classList == null) {
                return;
            }
            detailArray = new JSONArray();
            for (i = 0; i < classList.length(); i++) {
                tmp = new JSONObject();
                try {
                    warehouseId = classList.getJSONObject(i).getString("WarehouseId");
                    branchId = classList.getJSONObject(i).getString("BranchId");
                    tmp.put("WarehouseId", warehouseId);
                    tmp.put("BranchId", branchId);
                    if (hasWarehouseField(warehouseId, "InitStock")) {
                        snCount = getWarehouseIntField(warehouseId, "InitStock");
                    } else {
                        snCount = getSnCountByWarehouse(warehouseId);
                    }

                    tmp.put("InitStock", snCount);
                    if (classList.getJSONObject(i).has("WarehouseName")) {
                        tmp.put("WarehouseName", classList.getJSONObject(i).getString("WarehouseName"));
                    }
                    if (classList.getJSONObject(i).has("BranchName")) {
                        tmp.put("BranchName", classList.getJSONObject(i).getString("BranchName"));
                    }
                    // Edit mode also records the warehouse's ProductCount.
                    if (subclassType.equals("EditMerchandise")) {
                        price = getInitPriceByWarehouse(warehouseId);
                        ivnAmt = calcInitAmt(snCount, price);
                        tmp.put("InitPrice", price);
                        tmp.put("InitAmt", ivnAmt);
                        tmp.put("ProductCount", getWarehouseIntField(warehouseId, "ProductCount"));
                    } else {
                        tmp.put("InitPrice", "0.00");
                        tmp.put("InitAmt", "0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                detailArray.put(tmp);
            }
        }
    }

    /**
     * Copies the source product's stored initial stock into detailArray for a copy, adding to any
     * rows already there. Only stock, price, amount, warehouse and branch are kept.
     */
    private void copyEditInitStock() {
        // Nothing stored, nothing copied.
        if (defaultInitStockArray == null || defaultInitStockArray.length() == 0) {
            return;
        }
        JSONObject obj;
        if (detailArray == null) {
            detailArray = new JSONArray();
        }
        for (int i = 0; i < defaultInitStockArray.length(); i++) {
            try {
                obj = defaultInitStockArray.getJSONObject(i);
                JSONObject tmp = new JSONObject();
                tmp.put("InitStock", BusiUtil.getValue(obj, "InitStock"));
                tmp.put("InitPrice", BusiUtil.getValue(obj, "InitPrice"));
                tmp.put("InitAmt", BusiUtil.getValue(obj, "InitAmt"));
                tmp.put("WarehouseId", BusiUtil.getValue(obj, "WarehouseId"));
                tmp.put("BranchId", BusiUtil.getValue(obj, "BranchId"));
                detailArray.put(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stored initial price for the warehouse, "0.00" when not found or not loaded.
     */
    private String getInitPriceByWarehouse(String warehouseId) {
        String ret = "0.00";
        if (defaultInitStockArray != null) {
            for (int i = 0; i < defaultInitStockArray.length(); i++) {
                try {
                    JSONObject obj = defaultInitStockArray.getJSONObject(i);
                    if (warehouseId.equals(obj.getString("WarehouseId"))) {
                        ret = obj.getString("InitPrice");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * SNCount of the warehouse in classList; 0 when classList is null or the warehouse is missing.
     */
    private int getSnCountByWarehouse(String warehouseId) {
        if (classList == null) {
            return 0;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).getInt("SNCount");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Whether the warehouse's classList row has the field; false when the warehouse is missing.
     */
    private boolean hasWarehouseField(String warehouseId, String fieldName) {
        if (classList == null) {
            return false;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).has(fieldName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Integer field of the warehouse's classList row, 0 when missing; a missing field throws, is
     * printed, and the loop moves on.
     */
    private int getWarehouseIntField(String warehouseId, String fieldName) {
        if (classList == null) {
            return 0;
        }
        for (int i = 0; i < this.classList.length(); i++) {
            try {
                if (warehouseId.equals(this.classList.getJSONObject(i).getString("WarehouseId"))) {
                    return this.classList.getJSONObject(i).getInt(fieldName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Price times serial count, for example "3.00" and 2 give 6; formatting comes from StringUtil.
     */
    private String calcInitAmt(int snCount, String initPrice) {
        return StringUtil.doubleToString(StringUtil.strToDouble(initPrice) * snCount);
    }

    // 为每个单位补齐默认价格、条码、主单位标记及排序
    private void fillUnitDefaults() {
        // Null or empty arrays are left as they are.
        if (unitJSONArray == null || unitJSONArray.length() == 0) {
            return;
        }
        JSONObject unitObj;
        for (int i = 0; i < unitJSONArray.length(); i++) {
            try {
                unitObj = unitJSONArray.getJSONObject(i);
                if (!unitObj.has("SalePrice")) {
                    unitObj.put("SalePrice", "0.00");
                }
                if (!unitObj.has("PFPrice")) {
                    unitObj.put("PFPrice", "0.00");
                }
                if (!unitObj.has("LowerPrice")) {
                    unitObj.put("LowerPrice", "0.00");
                }
                if (!unitObj.has("BuyPrice")) {
                    unitObj.put("BuyPrice", "0.00");
                }
                if (!unitObj.has("BarCode")) {
                    unitObj.put("BarCode", "");
                }
                // Row 0 becomes the main unit with ratio 1, every other row a vice unit, whatever
                // flags they carried.
                if (i == 0) {
                    unitObj.put("IsMainUnit", 1);
                    unitObj.put("UnitRatio", 1);
                } else {
                    unitObj.put("IsMainUnit", 0);
                }
                // Client rank prices are copied under the PFPrice1 to 3 keys as well.
                if (unitObj.has("ClientPFPrice1")) {
                    unitObj.put("PFPrice1", unitObj.get("ClientPFPrice1"));
                }
                if (unitObj.has("ClientPFPrice2")) {
                    unitObj.put("PFPrice2", unitObj.get("ClientPFPrice2"));
                }
                if (unitObj.has("ClientPFPrice3")) {
                    unitObj.put("PFPrice3", unitObj.get("ClientPFPrice3"));
                }
                // ShowSort follows array order.
                unitObj.put("ShowSort", i);
                if (unitObj.has(UnitListAdapter.PARAM_UnitId)) {
                    unitObj.put(UnitListAdapter.PARAM_UnitValue, unitObj.getString(UnitListAdapter.PARAM_UnitId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears product data and then reinflates the layout; getAllViews and initData run again, so
     * every view reference and listener is replaced and fresh queries are sent.
     */
    private void resetState() {
        this.productId = "";
        this.hasPendingIo = false;
        this.hasStartWarehouseSelectActivity = false;
        MerchandiseSaveActivity.hasEditedInitStock = false;
        this.isReferenced = false;
        this.productBitmap = null;
        this.classId = "";
        this.multiUnit = false;
        this.isPropertyOpen = false;
        this.mainUnitId = "";
        this.productForm = "";
        this.lowestPriceText = "";
        this.productNo = "";
        this.unitName = "";
        this.viceUnitName1 = "";
        this.viceUnitName2 = "";
        this.viceUnitName3 = "";
        this.purchasePrice = 0;
        this.wholesalePrice = 0;
        this.lowestSalePrice = 0;
        this.productState = 1;
        // Static stock and unit fields are cleared too; initData gives unitJSONArray a new empty
        // array.
        warehouseArray = null;
        this.buyId = "";
        unitJSONArray = null;
        snJSONArray = null;
        this.classList = null;
        this.detailArray = null;
        this.warehouseStockWarnArray = null;
        this.defaultInitStockArray = null;
        this.snManageState = 0;
        // Needed because the old views still hold the previous product's text.
        setContentView(R.layout.merchandise_save);
        getAllViews();
        initData();
    }

    /**
     * Checks required fields and rules in order and alerts on the first failure: name, code and
     * unit through Validator, optional price formats for a single unit, barcode format, serial
     * counts, and a disabled product with pending bills. A JSONException is printed and the method
     * still returns true.
     */
    private boolean validateInput(String name, String cardNo, String retailPrice,
            String wholesalePrice, String lowestPrice, String purchasePrice, String barCode) {
        try {
            // Each entry carries its label, required flag and value.
            JSONArray inputArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5546\u54c1\u540d\u79f0").put(
                    Validator.Param_MustInput, true).put(Validator.Param_Value, name);
            inputArray.put(object);

            object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5546\u54c1\u7f16\u53f7").put(Validator.Param_MustInput,
                    true)
                    .put(Validator.Param_Value, cardNo);
            inputArray.put(object);

            // Unit is required as field type 2.
            object = new JSONObject();
            object.put(Validator.Param_Tip, "\u5355\u4f4d").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, unitName).put(Validator.Param_FieldType, 2);
            inputArray.put(object);

            // Single-unit price entries are type 4 and optional.
            if (!this.multiUnit) {
                object = new JSONObject(); // 零售价
                object.put(Validator.Param_Tip, "\u96f6\u552e\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, retailPrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 批发价
                object.put(Validator.Param_Tip, "\u6279\u53d1\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, wholesalePrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 最低销售价
                object.put(Validator.Param_Tip, "\u6700\u4f4e\u9500\u552e\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, lowestPrice).put(Validator.Param_Type, 4);
                inputArray.put(object);

                object = new JSONObject(); // 参考进货价
                object.put(Validator.Param_Tip, "\u53c2\u8003\u8fdb\u8d27\u4ef7").put(Validator.Param_MustInput, false).put(
                        Validator.Param_Value, purchasePrice).put(Validator.Param_Type, 4);
                inputArray.put(object);
            }

            // Validator reports the first error.
            JSONObject result = Validator.validatorData(inputArray);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                alert(result.getString(Validator.Param_ErrorMsg));
                return false;
            }
            // Barcode format is checked only for a single unit with a code.
            if (!this.multiUnit && StringUtil.isStringNotEmpty(barCode) && !StringUtil.isBarcodeFormat(barCode)) {
                alert(getResources().getString(R.string.barcode_format_error));
                return false;
            }
            // Serial counts must fit stock; the toast depends on whether initial stock was edited.
            if (this.isOpenSn && this.snManageState == 1 && !isSnCountMatched()) {
                if (!this.hasChanged) {
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.stock_sn_count_diff), 1);
                } else {
                    AndroidUtil.showToastMessage(this, getResources().getString(R.string.add_sn_tip), 1);
                }
                return false;
            }
            // A disabled product with pending stock-in/out bills can't be saved.
            if (this.productState == 0 && this.hasPendingIo) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.stop_product_tip), 1);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the static arrays so the next screen starts clean.
        unitJSONArray = null;
        snJSONArray = null;
        warehouseArray = null;
        super.onDestroy();
    }

    @Override
    public void imageLoaded(final ImageView imageView, final Drawable bitmap,
                            final String imageUrl) {
        // A loaded image replaces the view; the first one after an upload is also cached under
        // buyId. A null image shows the no-photo icon only in view mode.
        if (bitmap != null) {
            if (isPendingImage) {
                isPendingImage = false;
                // The drawable is converted so savePhotoToCache can write it.
                productBitmap = AndroidUtil.drawableToBitamp(bitmap);
                savePhotoToCache(buyId);
            }
            // Remembered so enableEditing keeps the image instead of the placeholder.
            defaultDrawable = bitmap;
            imageView.setImageDrawable(bitmap);
        } else {
            if (this.subclassType.equals("ViewMerchandiseDetail")) {
                photoView.setImageResource(R.drawable.no_photo);
            }
        }
    }


    // 属性开关在SharedPreferences中的键前缀

    /**
     * 1 is shown with the enabled image and 0 with the disabled image.
     */
    //标记商品是否是序列号商品

    @Override
    @Instrumented
    public void onClick(View v) {
        // Handles every click routed to this listener, by view id.
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // View mode previews the photo; other modes offer photo options.
        if (id == R.id.upload_image) {
            if ("ViewMerchandiseDetail".equals(subclassType)) {
                showProductImage(imageUrl);
            } else {
                showContextPad();
            }

        } else if (id == R.id.product_class) {
            // Class picker gets the current class; the answer comes under request code 11.
            Intent intent = new Intent();
            intent.putExtra("ClassId", classId);
            intent.putExtra("ClassName", className);
            intent.putExtra("ActionType", 2);
            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
            intent.putExtra("CanEdit", true);
            intent.setAction(WiseActions.ProductClassList_Action);
            startActivityForResult(intent, 11);
        } else if (id == R.id.unit) {
            // Unit picker gets the current units, serial flag and decimal flag; vice units are
            // sent only for multi-unit.
            Intent intent = new Intent();
            intent.putExtra("IsMultiUnit", multiUnit);
            intent.putExtra("MainUnitId", mainUnitId);
            intent.putExtra("MainUnitName", unitName);

            intent.putExtra("SNManage", snManageState);
            intent.putExtra("IsDecimal", isDecimal);

            if (multiUnit) {
                intent.putExtra("ViceUnit1Id", productForm);
                intent.putExtra("ViceUnit2Id", lowestPriceText);
                intent.putExtra("ViceUnit3Id", productNo);

                intent.putExtra("ViceUnitName1", viceUnitName1);
                intent.putExtra("ViceUnitName2", viceUnitName2);
                intent.putExtra("ViceUnitName3", viceUnitName3);
                intent.putExtra("Time1", purchasePrice);
                intent.putExtra("Time2", wholesalePrice);
                intent.putExtra("Time3", lowestSalePrice);
                if (subclassType.equals("ViewMerchandiseDetail")) {
                    intent.putExtra("IsShowDetail", true);
                }
            }
            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);

            if (isReferenced) {
                intent.putExtra("isReferenced",true);
            }
            intent.setAction(WiseActions.UnitSelectActivity_Action);
            // The barcode is saved so the add page can put it into the new unit row.
            barCode = barCodeEditText.getText().toString();
            startActivityForResult(intent, 12);
        } else if (id == R.id.bar_code_btn) {
            // Scanner; the code comes back under request code 13.
            Intent intent = new Intent(WiseActions.Scan_Action);
            intent.putExtra("addProduct",true);
            intent.putExtra("ScanHint","请扫描商品 条形码");
            startActivityForResult(intent,13);
        }
        else if(id == R.id.sv_specification){
            Intent intent = new Intent(this, OrderProductSpecificationActivity.class);
            // LaunchType 2 opens the specification read-only in view mode.
            intent.putExtra("LaunchType", pageMode == 3? 2:1);
            intent.putExtra("SpecificationEntity", specificationEntity);
            startActivityForResult(intent, 18);
        }
        else if (id == R.id.manage_price) {//填写价格
            //判断是否选择过单位
            if (isAdd && unitJSONArray.length() <= 0 && StringUtil.isStringEmpty(unitName)) {
                // An add page needs a unit first.
                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "请先选择单位", Toast.LENGTH_SHORT);
                return;
            }

            // Opens the price screen for the product type.
            openPriceActivity();
        } else if (id == R.id.manage_bar_code) {
            openBarCodeSave();
        } else if (id == R.id.stop_state_img) {//停用启用
            // Needs stop permission.
            if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_STOP)) {
                AndroidUtil.showToastMessage(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                return;
            }
            // Enabling is always allowed; disabling an existing product needs online mode.
            if (productState == 0) {
                productState = 1;
                stopStateImage.setImageResource(R.drawable.able);
            } else {
                if(subclassType.equals("EditMerchandise") && !BusiUtil.isOnlinePattern()){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_LONG);
                    return;
                }

                productState = 0;
                stopStateImage.setImageResource(R.drawable.unable);
            }
        } else if (id == R.id.stock_warn) {
            // Needs a unit outside view mode.
            if(pageMode != 3 && StringUtil.isStringEmpty(unitName)){
                AndroidUtil.showToast(getResources().getString(R.string.select_unit_tip));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(WiseActions.StockWarnValue_Action);
            intent.putExtra("classType", subclassType);
            intent.putExtra("unitName", unitName);
            intent.putExtra("IsDecimal",isDecimal);
            intent.putExtra("ClassType", subclassType);
            intent.putExtra("IsGuide", false);
            intent.putExtra("IsAllStockWarnSame",allStockWarnSame);
            intent.putExtra("ProductId", productId);

            // Warning rows are passed only outside view mode.
            if (warehouseStockWarnArray != null && (pageMode != 3) && warehouseStockWarnArray.length() != 0) {
                intent.putExtra("WarehouseStockWarnArray", warehouseStockWarnArray.toString());
            }
            startActivityForResult(intent, 19);

        } else if (id == R.id.init_value) {
            // Initial value needs a unit outside view mode; a locked account (state 3) can't
            // change it while editing.
            if(pageMode != 3 && StringUtil.isStringEmpty(unitName)){
                AndroidUtil.showToast(getResources().getString(R.string.select_unit_tip));
                return;
            }
            if (subclassType.equals("EditMerchandise")){			//账套锁定时修改商品不允许修改期初库存
                if(state == 3){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.init_message_edit),Toast.LENGTH_LONG);
                    return;
                }
            }
            Intent intent = new Intent();
            intent.setAction(WiseActions.InputInitialValue_Action);
            intent.putExtra("classType", subclassType);
            intent.putExtra("unitName", unitName);// 填期初库存需要传过去
            intent.putExtra("IsDecimal",isDecimal);
            intent.putExtra("ClassType", subclassType);
            intent.putExtra("snManageSelect",snManageState);

            if (!subclassType.equals("ViewMerchandiseDetail")) {
                try {
                    // A copied non-serial product whose rows lack warehouse names passes the
                    // source id so the screen reloads its stock; otherwise the serial list, rows
                    // and product id are passed.
                    if (snManageState == 0 && detailArray != null && detailArray.length() != 0 &&
                            !detailArray.getJSONObject(0).has("WarehouseName")
                            && StringUtil.isStringNotEmpty(copiedProductId)) {
                        // 如果之前是序列号商品，而后关闭序列号管理时要重新查询一下期初库存
                        intent.putExtra("ProductId" ,copiedProductId);
                    } else {
                        if(classList != null && classList.length() > 0) {
                            intent.putExtra("SNWarehouseList" ,classList.toString());
                        }
                        if (detailArray != null && detailArray.length() > 0) {
                            intent.putExtra("WarehouseInitStockArray", detailArray.toString());
                        }
                        intent.putExtra("ProductId", productId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // View mode passes only the product id, since the inner test excludes view mode.
                if(!subclassType.equals("ViewMerchandiseDetail") && detailArray != null && detailArray.length() > 0) {
                    intent.putExtra("WarehouseInitStockArray", detailArray.toString());
                }

                intent.putExtra("ProductId", productId);
            }

            intent.putExtra("IsGuide", false);
            startActivityForResult(intent, 16);
        } else if (id == R.id.multi_property_state_img) {
            // The first-press tip is remembered per product key and user id.
            SharedPreferences sp = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            if (sp.contains("IsFirstClickProperty"+productKey+ UserLoginInfo.getInstances().getUserId())) {
                isFirstPropertyClick = sp.getBoolean("IsFirstClickProperty" + productKey + UserLoginInfo.getInstances().getUserId(),false);
            }
            if (isFirstPropertyClick) {//用户第一次点击属性
                alert(getResources().getString(R.string.cloth_product_tip));
            }
            isFirstPropertyClick = false;
            sp.edit().putBoolean("IsFirstClickProperty" + productKey+ UserLoginInfo.getInstances().getUserId(), isFirstPropertyClick).commit();

            SharedPreferences.Editor editor = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE).edit();

            // Switching off hides the rows and saves off; switching on needs property names from
            // the server.
            if (isPropertyOpen) {//点击后属性是开启的，就该为关闭
                isPropertyOpen = false;
                multiPropertyStateImage.setImageResource(R.drawable.unable);
                propertyLayout.setVisibility(View.GONE);
                editor.putBoolean(PARAM_IsOpenProperty + productKey, false);
                editor.commit();
            } else {//点击后属性是关闭的，就该开启
                if (propertyNameArray == null || propertyNameArray.length() == 0) {
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "请先在网页端设置属性", Toast.LENGTH_LONG);
                } else {
                    multiPropertyStateImage.setImageResource(R.drawable.able);
                    isPropertyOpen = true;
                    editor.putBoolean(PARAM_IsOpenProperty + productKey, true);
                    editor.commit();
                }

            }
        } else if (id == R.id.serial_no_stop_state_img) {//开启关闭序列号管理
            // Changing serials while editing needs online mode.
            if(subclassType.equals("EditMerchandise") && !BusiUtil.isOnlinePattern()){
                AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_LONG);
                return;
            }
            LinearLayout snManageLab = (LinearLayout)findViewById(R.id.sn_manage_ll);
            MenuView snManage = (MenuView)findViewById(R.id.sn_manage);
            // Turning on: multi-unit, decimal units, pending bills and fractional stock all
            // refuse. Editing then checks package membership on the server; adding turns serials
            // on locally and opens the warehouse screen.
            if (snManageState == 0) {
                if (multiUnit) {
                    alert(getResources().getString(R.string.open_sn_tip_mul));
                } else {
                    if(isDecimal == 1) {
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_decimal),Toast.LENGTH_LONG);
                        return;
                    }
                    if (hasPendingIo) {
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_wait_io), Toast.LENGTH_LONG);
                        return;
                    }
                    if(!hasIntegerStock()){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.open_sn_tip_stock_decimal), Toast.LENGTH_LONG);
                        return;
                    }
                    //判断套餐品的子商品不能开启序列号管理
                    if(subclassType.equals("EditMerchandise")) {//如果是修改商品
                        try {
                            saleAndStorageBusiness.ifProductAsProductPackageMember(productId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else{//如果是添加商品
                        boolean flag = canSaveSn(null);
                        if(flag){
                            snManageState = 1;
                            snManageLab.setVisibility(View.VISIBLE);
                            snManage.setVisibility(View.VISIBLE);
                            serialNoStopStateImage.setImageResource(R.drawable.able);
                            ((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                            snManage.setLabel("序列号管理");
                            initStockView.setLabelWithoutClearHint("期初库存");
                            // Clicking the serial row opens the warehouse screen at once.
                            findViewById(R.id.sn_manage).performClick();
                        }
                    }
                    // Without initial-stock permission the serial row stays hidden.
                    if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_INIT_STOCK)) {//如果没有期初库存的权限就不显示序列号管理相关内容
                        snManageLab.setVisibility(View.GONE);
                    }
                }
            } else {
                // Turning off: a referenced serial product refuses; editing asks the server for
                // serials first, adding clears locally.
                if (isSnManaged && isReferenced) {
                    alert(getResources().getString(R.string.close_sn_tip_used));
                } else {
                    try {
                        // 修改商品时查询该商品的序列号列表
                        if (subclassType.equals("EditMerchandise") && StringUtil.isStringNotEmpty(productId)) {
                            // The answer arrives as ACT_Product_QuerySnList in handle.
                            saleAndStorageBusiness.querySnList(productId,"","","","","",-2,-10);
                        } else {// 否则清除本地的序列号数据
                            snManage.setLabel("序列号管理");
                            initStockView.setLabelWithoutClearHint("期初库存");
                            snManageState = 0;
                            snManageLab.setVisibility(View.GONE);
                            serialNoStopStateImage.setImageResource(R.drawable.unable);
                            ((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            snJSONArray = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (id == R.id.sn_manage) {
            // A locked account can't change serials while editing.
            if(subclassType.equals("EditMerchandise")){			//账套锁定时修改商品不允许修改期初库存
                if(state == 3){
                    AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, getResources().getString(R.string.init_message_edit),Toast.LENGTH_LONG);
                    return;
                }
            }
            if(subclassType.equals("ViewMerchandiseDetail")){
                Intent intent = new Intent();
                intent.setAction(WiseActions.ProductSnDetailList_Action);
                intent.putExtra("ProductId" ,productId);
                startActivity(intent);
            } else {
                // A referenced serial product can't have its serials edited.
                if (isSnManaged && isReferenced && subclassType.equals("EditMerchandise")) {
                    alert(getResources().getString(R.string.eidt_sn_tip_used));
                } else {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.WarehouseSelectList_Action);
                    intent.putExtra("ProductId" ,productId);
                    intent.putExtra("IsEditSN" ,true);
                    intent.putExtra("IsReferenced",isReferenced);
                    // Current serial and stock rows go to the warehouse screen, which answers
                    // under request code 15.
                    if(classList != null && classList.length() > 0) {
                        intent.putExtra("SNWarehouseList" ,classList.toString());
                    }
                    intent.putExtra("UnitName", unitName);
                    intent.putExtra("ClassType", subclassType);
                    intent.putExtra("IsSNMerchandise", isSnManaged);

                    if(detailArray != null && detailArray.length() > 0) {
                        intent.putExtra("WarehouseInitStockArray" ,detailArray.toString());
                    }
                    if(defaultInitStockArray != null && defaultInitStockArray.length() > 0) {
                        intent.putExtra("InitCount" ,defaultInitStockArray.toString());
                    }

                    startActivityForResult(intent, 15);
                }
            }
        } else if(id == R.id.delete_merchandise){//删除商品
            // Deleting needs online mode and a confirmation.
            if(!BusiUtil.isOnlinePattern()){
                showToastMessage(getResources().getString(R.string.notOnline_pattern));
            } else {
                confirm(getResources().getString(R.string.delete_product_tip),
                        (dialog, which) -> deleteMerchandise(dialog, which));
            }
        }
    }

    /**
     * Sends the account state with the product id; the answer closes the page.
     */
    private void deleteMerchandise(DialogInterface dialog, int which) {
        try {
            saleAndStorageBusiness.removeMerchandise(state + "", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * true unless a stock row has a fractional InitStock or ProductCount. detailArray is checked,
     * else the defaults; a missing field throws, is printed, and the method returns true.
     */
    private boolean hasIntegerStock(){
        try {
            if (detailArray != null) {
                for (int i = 0; i < detailArray.length(); i++) {
                    JSONObject obj = detailArray.getJSONObject(i);
                    if (!isIntegerValue(obj.getDouble("InitStock")) || !isIntegerValue(obj.getDouble("ProductCount"))){
                        return false;
                    }
                }
            } else if (defaultInitStockArray != null) {
                for (int i = 0; i < defaultInitStockArray.length(); i++) {
                    JSONObject obj = defaultInitStockArray.getJSONObject(i);
                    if (!isIntegerValue(obj.getDouble("InitStock")) || !isIntegerValue(obj.getDouble("ProductCount"))){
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
     * Compares the exact decimal of d with its int cast: 3.0 passes, 2.5 fails, and values beyond
     * the int range fail because the cast saturates.
     */
    private boolean isIntegerValue(double d){
        return new BigDecimal(d).equals(new BigDecimal((int)d));
    }

    /**
     * Only state 3 (locked) prompts: with inventory permission the user can go to inventory counts
     * or leave, otherwise an alert closes the page.
     */
    private void confirmUnlock() {
        if(3 == state){
            if(BusiUtil.getInventoryPerm()){
                confirm(getResources().getString(R.string.sob_lock_tip_unlock),"去解锁","取消",(dialog, which) -> openInventoryCounts(dialog, which),(dialog, which) -> exitPage(dialog, which));
            } else {
                alert(getResources().getString(R.string.sob_lock_tip),(dialog, which) ->finishBaseActivity(dialog, which));
            }
        }
    }

    /**
     * 盘点管理
     */
    private void openInventoryCounts(DialogInterface dialog, int which) {
        // Opens inventory counts and closes this page.
        Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsList_Action);
        startActivity(intent);
        finish();
    }

    private void exitPage(DialogInterface dialog, int which){
        finish();
    }

    private static void finishBaseActivity(DialogInterface dialog, int which){
        // Closes the activity held in the static baseAct.
        baseAct.finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The listener registered here is removed in onStop, so shaking works only while the
        // screen is visible.
        if(sensorManager != null){
            // 注册监听器
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            // 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(sensorManager !=null){
            // 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens help for the page mode; an unknown mode opens help without a module id.
     */
    public void shakeAction(){
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(1 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        } else if(2 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Edit);
        } else if(3 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Detail);
        } else if(4 == pageMode){
            intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Copy);
        }
        startActivity(intent);
    }

    /**
     * Focuses the field, puts the cursor at the end and asks for the keyboard implicitly.
     */
    private void focusAndShowKeyboard(FormEditText editText){
        editText.requestFocus();
        Editable editable = editText.getTxtValue().getText();
        Selection.setSelection(editable, editText.getTxtValue().length());//光标置于文本末端
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows unit row 0's price range. With sale 12, wholesale 10 and lowest 8 it shows
     * "8.00~12.00/box" (digits per MoneyDecimalDigits). All zero shows "已填写" if another unit has
     * prices; without price permission "已填写" replaces the numbers. View mode with no prices shows
     * nothing and is disabled.
     */
    private void refreshPriceText(){
        //如果为查看商品详情，并且未填写任何单位价格，不显示"已填写"
        if(pageMode == 3 && !hasAnyPrice()){
            categoryDropDown.setText(StringUtil.replaceNullStr(""));
            categoryDropDown.setDisable(false);
            categoryDropDown.setClickable(false);
        } else {
            categoryDropDown.setDisable(true);
            categoryDropDown.setClickable(true);

            // Cost price is not part of the range.
            double lowerPrice = 0.0f, higherPrice = 0.0f;
            if(unitJSONArray != null && unitJSONArray.length() > 0){
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(0);
                    List<String> doubles = new LinkedList<>();
                    doubles.add(BusiUtil.getValue(obj, "SalePrice"));
                    doubles.add(BusiUtil.getValue(obj, "PFPrice"));
                    doubles.add(BusiUtil.getValue(obj, "LowerPrice"));
                    // 客户分级的价格，先比较最大最小值
                    if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        // Client rank prices join the range for product type 0.
                        String clientPrice1 = StringUtil.getValueFromJSON(obj, "ClientPFPrice1");
                        String clientPrice2 = StringUtil.getValueFromJSON(obj, "ClientPFPrice2");
                        String clientPrice3 = StringUtil.getValueFromJSON(obj, "ClientPFPrice3");

                        doubles.add(clientPrice1);
                        doubles.add(clientPrice2);
                        doubles.add(clientPrice3);
                    }

                    lowerPrice = StringUtil.getMinData(doubles);
                    higherPrice = StringUtil.getMaxData(doubles);

                    String priceStr = "";
                    // Zero range: text appears only outside view mode when some unit has a price.
                    if(lowerPrice == 0 && higherPrice == 0){
                        if(pageMode != 3 && hasAnyPrice()){
                            priceStr = "已填写";
                        }
                    } else if(!BusiUtil.checkIsHasPricePerm()){
                        priceStr = "已填写";
                    } else {
                        String unitName = obj.getString("UnitName");
                        // Equal bounds show one price.
                        if(lowerPrice == higherPrice){
                            priceStr = StringUtil.parseMoneyEdit(lowerPrice + "", MoneyDecimalDigits) + "/" + unitName;
                        } else {
                            priceStr = StringUtil.parseMoneyEdit(lowerPrice + "", MoneyDecimalDigits) + "~" +
                                    StringUtil.parseMoneyEdit(higherPrice + "", MoneyDecimalDigits)+ "/" + unitName;
                        }
                    }
                    categoryDropDown.setText(priceStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * true if any unit has a non-zero sale, wholesale, lowest, cost or client rank price.
     */
    private boolean hasAnyPrice() {
        if(unitJSONArray != null){
            int length = unitJSONArray.length();
            for(int i=0; i<length; i++){
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(i);
                    List<String> doubles = new LinkedList<>();
                    doubles.add(StringUtil.getValueFromJSON(obj, "SalePrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "PFPrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "LowerPrice"));
                    doubles.add(StringUtil.getValueFromJSON(obj, "BuyPrice"));

                    String clientPrice1 = "", clientPrice2 = "", clientPrice3 = "";

                    // 客户分级的价格
                    if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        clientPrice1 = StringUtil.getValueFromJSON(obj, "ClientPFPrice1");
                        clientPrice2 = StringUtil.getValueFromJSON(obj, "ClientPFPrice2");
                        clientPrice3 = StringUtil.getValueFromJSON(obj, "ClientPFPrice3");
                    }

                    doubles.add(clientPrice1);
                    doubles.add(clientPrice2);
                    doubles.add(clientPrice3);

                    // Empty strings count as zero for this check.
                    if(!StringUtil.checkIsAllDataZero(doubles)){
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
     * Joins every unit's barcode into one text; view mode with no codes disables the row.
     */
    private void refreshBarCodeText(){
        String barCodeStr = "";
        if(unitJSONArray != null && unitJSONArray.length() > 0) {
            int length = unitJSONArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject obj = unitJSONArray.getJSONObject(i);
                    String barCode = "";
                    if (obj.has("BarCode")) {
                        barCode = obj.getString("BarCode");
                    }
                    barCodeStr = StringUtil.joinStr(barCodeStr, barCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (pageMode != 3) {
            barCodeDropDown.setDisable(true);
            barCodeDropDown.setClickable(true);
            barCodeDropDown.setText(barCodeStr);
        } else {
            //如果为查看商品详情，并且未填写任何条形码，则不可点击
            if (StringUtil.isStringEmpty(barCodeStr)) {
                barCodeStr = StringUtil.replaceNullStr(barCodeStr);
                barCodeDropDown.setDisable(false);
                barCodeDropDown.setClickable(false);
            }
            barCodeDropDown.setText(barCodeStr);
        }
    }

	
	
	
	

	
	
	
	/**
	 * Totals InitStock from detailArray, falling back to the stored defaults. Example: rows 3 and
	 * 2.5 show 5.5, formatted with the count digits. A zero total in view mode disables the row
	 * unless a price or amount is set, and the serial item text follows.
	 */
	private void refreshInitStockView(){
		/**
		 * 累加存货期初库存，没有明细时使用默认存货期初库存
		 */
		JSONArray array = detailArray != null && detailArray.length()>0?detailArray:defaultInitStockArray;
		double totalInitStockCount = 0.00d;
		// Tracks whether any row has stock, price or amount.
		boolean hasInitStock = false;
		if(array !=null && array.length() != 0){
			int arrayLength = array.length();
			for(int i=0; i< arrayLength; i++){
				JSONObject obj;
				try {
					obj = array.getJSONObject(i);
					StringUtil.getValueFromJSON(obj, "IsStop");
					String inGoodsStateDesc = StringUtil
							.getValueFromJSON(obj, "InitStock");
					double initStockCount = StringUtil.strToDouble(inGoodsStateDesc);
					// DoubleUtil adds without binary rounding drift.
					totalInitStockCount = DoubleUtil.add(totalInitStockCount, initStockCount);
					double initPrice = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "InitPrice"));
					double initAmt = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "InitAmt"));
					if(initStockCount != 0.0 || initPrice != 0.0 || initAmt != 0.0)
						hasInitStock = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String initStockStr = "";
		if(totalInitStockCount != 0.00d){
			initStockStr = StringUtil.formatCount(totalInitStockCount+"", UserLoginInfo.getInstances().getCountDecimalDigits());
		}else{
			// Outside view mode the row stays clickable even when empty.
			if(pageMode != 3){ 
				//新增模式下，默认为不启用
				initStockView.setDisable(true);
				initStockView.setClickable(true);
			}else{ 
				if(hasInitStock){
					
				}else{
				initStockStr = StringUtil.replaceNullStr(initStockStr);
				initStockView.setDisable(false);
				initStockView.setClickable(false);
				}
			}
		}
		initStockView.setText(initStockStr);
		// The serial menu text shows whether stock was entered.
		if(!StringUtil.isStringEmpty(initStockStr) && !initStockStr.equals("无")){
			((MenuView)findViewById(R.id.sn_manage)).setText("已填写");
		}else{
			((MenuView)findViewById(R.id.sn_manage)).setText("无");
		}
		initStockView.setHint("启用软件前已有库存");
	}
	
	/**
	 * Summarises warning limits. Uniform limits with low 10 and high 100 show "10~100"; differing
	 * limits show "已填写" when editing and nothing in view mode; no limits show nothing, and view
	 * mode disables the row.
	 */
	private void refreshStockAlertView(){
		String stockContent = "";
		int type = 0;//0表示库存不足提醒默认为不启用，1表示启用并且填写了低高，2表示部分开启（显示已填写）
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
			//修改模式下，判断各仓库库存预警是否一致
			if(pageMode == 3)
				allStockWarnSame = isStockAlertUniform();
			
			// Uniform limits come from the first warehouse row.
			if(allStockWarnSame){
				type = 0;
				try {
					JSONObject obj = warehouseStockWarnArray.getJSONObject(0);
					String LowerStock = "0";
					String HighStock = "0";
					double lowerStock = 0d;
					double highStock = 0d;
					
					if(StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(obj, "LowerStock"))){
						LowerStock = StringUtil.formatCount(StringUtil.getValueFromJSON(obj, "LowerStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
						lowerStock = StringUtil.strToDouble(LowerStock);
					} else{
						LowerStock ="";
						LowerStock = StringUtil.replaceNullStr(LowerStock);
					}
					
					if(StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(obj, "HighStock"))){
						HighStock = StringUtil.formatCount(StringUtil.getValueFromJSON(obj, "HighStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
						highStock = StringUtil.strToDouble(HighStock);
					} else{
						HighStock ="";
						HighStock = StringUtil.replaceNullStr(HighStock);
					}
	
					// Only non-zero limits count as set.
					if(lowerStock != 0 || highStock != 0){
						type = 1;
						stockContent = LowerStock + "~" + HighStock;
					}else{
						type = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				// Differing limits count as set if any warehouse has a limit.
				if(hasStockAlert())
					type = 2;
			}
			
		}
		
		// View mode: no hint, disabled when nothing is set.
		if(pageMode == 3){
			initCostView.setHint("");
			if(type == 0){
				stockContent = StringUtil.replaceNullStr("");
				initCostView.setDisable(false);
				initCostView.setClickable(false);
			}
			else{
				initCostView.setDisable(true);
				initCostView.setClickable(true);
				if(type == 2){
					stockContent = "";
				}
			}
		}else{
			initCostView.setHint("库存不足/积压时提醒");
			initCostView.setDisable(true);
			initCostView.setClickable(true);
			if(type == 0)
				stockContent = "";
			else if(type == 2)
				stockContent = "已填写"; 
		}
		initCostView.setText(stockContent);
	}
	
	/**
	 * 如果没有【仓库库存表】 默认返回true
	 * 都一样返回true，否则返回false
	 */
	private boolean isStockAlertUniform(){
		
		// Every warehouse must share the first one's limits; example: (5, 50) and (5, 60) gives
		// false. Empty or null arrays count as uniform.
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
		    int arrayLength = warehouseStockWarnArray.length();
		    double lowerStockOld = 0.0d;
		    double highStockOld = 0.0d;
		    for(int i=0; i<arrayLength; i++){
		    	try {
		    		double lowerStockNew = 0.0d;
			        double highStockNew = 0.0d;
					JSONObject obj = warehouseStockWarnArray.getJSONObject(i);
					lowerStockNew = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "LowerStock"));
					highStockNew = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "HighStock"));
					
					if(i == 0){
						 lowerStockOld = lowerStockNew;
				         highStockOld = highStockNew;
					}else{ 
						// Low limits are compared first, then high limits.
						if(lowerStockOld==lowerStockNew){ 
				            if(highStockOld!=highStockNew){
				            	return false;
				            }
				        }else{
				            return false;
				        }
				    }
					
				 } catch (JSONException e) {
				    e.printStackTrace();
			 	}
		    }
	    }
		
		return true;
	}
	
	private boolean hasStockAlert(){
		
		// true when any warehouse has a non-zero low or high limit.
		if(warehouseStockWarnArray!=null && warehouseStockWarnArray.length()>0){
		    int arrayLength = warehouseStockWarnArray.length();
		    double lowerStock = 0.0d;
		    double highStock = 0.0d;
		    for(int i=0; i<arrayLength; i++){
		    	
		    	try {
		    		JSONObject obj = warehouseStockWarnArray.getJSONObject(i);
		    		lowerStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "LowerStock"));
		    		if(lowerStock != 0)
		    			return true;
					
		    		highStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(obj, "HighStock"));
		    		if(highStock != 0)
		    			return true;
					
				 } catch (JSONException e) {
				    e.printStackTrace();
			 	}
		    }
	    }
		
		return false;
	}

}
