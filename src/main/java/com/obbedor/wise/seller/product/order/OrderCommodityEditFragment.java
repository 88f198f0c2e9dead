/*
 * Runs the add, edit or copy form for one product on top of the product entity held by the host
 * OrderCommodityInfoActivity. onCreateView inflates the layout, then loadCommodityData takes the
 * mode and entity from the host before initViews binds widgets, because the init and refresh
 * helpers read commodityInfo and rootView. Each row opens a sub-screen with its own request code,
 * and onActivityResult writes the returned extras into commodityInfo and then refreshes only the
 * widget concerned. notifyUIDateChanged copies the whole entity into every widget and runs for
 * edit and copy. Photo capture goes through a permission-checking TakePhoto proxy, and the
 * captured files become upload entries in the entity's image list.
 */
package com.obbedor.wise.seller.product.order;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.PinYin;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.wise.seller.activity.common.RichEditorActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品新增/编辑Fragment
 */
public class OrderCommodityEditFragment extends OrderCommodityBaseFragment implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {

    //计量单位请求码
    public static final int UNIT_REQUEST_CODE = 1;
    //输入条码请求码
    public static final int INPUT_BARCODE_REQUEST_CODE = 3;
    //商品分类请求码
    public static final int CLASS_REQUEST_CODE = 4;

    //规格请求码
    public static final int SPECIFICATION_REQUEST_CODE = 5;
    //商品描述请求码
    public static final int DESCRIPTION_REQUEST_CODE = 6;


    //扫码请求码
    public static final int SCAN_BARCODE_REQUEST_CODE = 2;

    /**
     * Like every request code here, each value must differ from the others, because
     * onActivityResult picks its handler by comparing requestCode with these constants one after
     * another.
     */
    public static final int SN_REQUEST_CODE = 9;
    public static final int INIT_REQUEST_CODE = 8;
    public static final int PRICE_REQUEST_CODE = 7;

    // 选择仓库(序列号)请求码
    public static final int INTENT_TO_SELECT_WAREHOUSE = 13;
    // 存货预警请求码
    public static final int STOCKWARN_REQUEST_CODE = 11;
    /**
     * Result of the related-products screen; applyRelativeResult stores the returned list and
     * marks relativeProductChanged.
     */
    public static final int RELATIVE_REQUEST_CODE = 10;
    /**
     * Result of the image preview screen; its resultCode carries the chosen image index rather
     * than a success flag.
     */
    public static final int PREVIEW_REQUEST_CODE = 12; // 图片预览
    //商品名输入框
    private FormEditText nameEdit;

    /**
     * Built once in selectPhoto and then reused; it is attached to the WindowManager, not to the
     * fragment's view tree, so onDestroyView has to remove it.
     */
    private View contentPadView;//底部控件主View
    private TakePhoto takePhoto;
    /**
     * Kept only when invoke gets a WAIT permission result, so that onRequestPermissionsResult can
     * hand the deferred call back to PermissionManager.
     */
    private InvokeParam invokeParam;//处理动态权限的问题
    private RelativeLayout selectPhotoLayout; // 选择照片布局

    /**
     * Told the current image count in notifyImageDataChanged and asked for camera or album
     * pictures by onCameraClick and onAlbumClick.
     */
    private ImageHelper imageHelper;

    private GridView imageGridView;//选择的图片
    private OrderCommodityEditImageAdapter imageAdapter;//是选择图片的Adatpter
    //单位输入框
    private SelectView unitView;

    /**
     * True from the moment addPopupToWindow attaches contentPadView until onDestroyView detaches
     * it; selectPhoto uses it to choose between attaching and only showing again.
     */
    private boolean popupShowing = false;

    //分类View
    private SelectView classView;

    //规格View
    private SelectView specificationView;

    //标签按钮
    private ImageView newLabelView;
    private ImageView recommendLabelView;
    private ImageView hotLabelView;

    private SwitchView shelfSwitch;
    private SwitchView stateSwitch;

    /**
     * Set once the initial-stock screen returns; outside add mode it makes
     * notifyInitStockDataChanged sum getInitAndStockArray instead of
     * getInitAndStockArrayForDetail.
     */
    private boolean initStockEdited;
    /**
     * Computed from the loaded warning array in loadCommodityData for non-add modes and replaced
     * by the stock-warning screen's result; refreshStockWarnText shows a range when true and only
     * a filled-in mark when false.
     */
    private boolean allStockWarnSame = true;
    private JSONArray warehouseStockWarnArray = null;

    //简码与商品编号
    private String billNo = "";
    /**
     * billNo holds the template from handleQueryBillNoByType; commodityNo is the last number built
     * from it or from itself by buildNoWithClass, and is copied into the entity only when
     * non-empty.
     */
    private String commodityNo = "";

    /**
     * 0 is add, 1 is edit and 3 is copy, as read by isAdd, isEdit and isCopy; any other value
     * makes getOperateType return an empty string.
     */
    private int mode;//修改或新增
    //用户调整了相关商品
    private boolean relativeProductChanged = false;
    private String productId;
    /**
     * The barcode last sent to queryProductByBarcode; the scan and focus handlers skip a lookup
     * when the barcode equals it, so the same code is not queried twice in a row.
     */
    private String lastQueriedBarcode;


    /**
     * 设置Fragment的待用View
     *
     * @param inflater           Inflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // 将Fragment的view返回以显示该View
        rootView = inflater.inflate(R.layout.fragment_order_commodity_edit, container, false);

        //加载商品数据
        loadCommodityData();

        //初始化view
        initViews(rootView);

        // rootView was assigned before loadCommodityData and initViews ran, which matters because
        // the init and refresh helpers find their children through this field rather than through
        // a parameter.
        return rootView;
    }

    /**
     * getTakePhoto creates the capture helper on first use; passing it the saved bundle before
     * super.onCreate lets it restore what onSaveInstanceState stored across a recreation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * The photo pad lives in the window manager, outside the fragment's layout, so it would stay
     * on screen after the view goes away unless removed here; resetting popupShowing makes the
     * next selectPhoto attach it again instead of only unhiding it.
     */
    @Override
    public void onDestroyView() {
        if (popupShowing) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).removeView(contentPadView);
            popupShowing = false;
        }
        super.onDestroyView();
    }

    /**
     * Gives the capture helper a chance to store its own state next to the fragment's, matching
     * the restore done in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle oldInstanceState) {
        getTakePhoto().onSaveInstanceState(oldInstanceState);
        super.onSaveInstanceState(oldInstanceState);
    }

    //接收各个Activity的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is offered to the capture helper first, since the camera and album screens
        // it starts also report back through this method; the request-code chain below then
        // handles this fragment's own screens.
        getTakePhoto().onActivityResult(requestCode, resultCode, intent);

        // For the unit screen, resultCode 1 means the unit set was saved and 2 means a unit was
        // deleted; any other code changes nothing.
        if (requestCode == UNIT_REQUEST_CODE) {
            if (resultCode == 1) {//计量单位保存成功
                applyMainUnitResult(intent);
            } else if (resultCode == 2) {//计量单位删除成功
                UnitEntity mainUnit = commodityInfo.getMainUnit();

                // On a delete result a renamed main unit arrives as unitName, while IsDelUnit
                // clears both the id and name; when both extras are present the clearing runs
                // second and wins.
                if (intent.hasExtra("unitName")) {
                    unitView.setText(intent.getStringExtra("unitName"));
                    mainUnit.setUnitName(intent.getStringExtra("unitName"));
                }
                if (intent.hasExtra("IsDelUnit")) {
                    mainUnit.setUnitId("");
                    mainUnit.setUnitName("");
                    unitView.setText("");
                }
            }
        } else if (requestCode == SCAN_BARCODE_REQUEST_CODE) {//扫码添加任务Code，赋值
            // Runs for any resultCode; applyScanResult itself returns early when a cancelled scan
            // gives no intent.
            applyScanResult(intent);
        } else if (requestCode == INPUT_BARCODE_REQUEST_CODE) {//输入条码添加
            applyBarcodeResult(intent);
        } else if (requestCode == CLASS_REQUEST_CODE && resultCode == 1) {//商品分类
            applyClassResult(intent);
        } else if (requestCode == SPECIFICATION_REQUEST_CODE && resultCode == 1) {
            applySpecificationResult(intent);
        } else if (requestCode == DESCRIPTION_REQUEST_CODE) {//商品描述
            applyDescriptionResult(intent);
        } else if (requestCode == RELATIVE_REQUEST_CODE) {//相关商品
            applyRelativeResult(intent);
        } else if (requestCode == PREVIEW_REQUEST_CODE && intent != null) {//主图设置或删除
            refreshMainImage(resultCode);
        } else if (requestCode == PRICE_REQUEST_CODE) {//价格输入
            applyPriceResult(intent);
        } else if (requestCode == INIT_REQUEST_CODE) {//初始库存设置
            applyInitStockResult(intent);
        } else if (requestCode == STOCKWARN_REQUEST_CODE) {//存货预警设置
            applyStockWarnResult(intent);
        } else if (requestCode == INTENT_TO_SELECT_WAREHOUSE) {//序列号单据
            // The warehouse screen returns its list as a JSON string, which becomes specsJson and
            // the entity's serial-number warehouse array; the text then shows whether any entry is
            // still live.
            if (resultCode == 1) {
                if (intent.hasExtra("SNWarehouseList")) {
                    try {
                        String strSpecs = intent.getStringExtra("SNWarehouseList");
                        specsJson = new JSONArray(strSpecs);
                        commodityInfo.setSnWarehouseArray(specsJson);
                        JSONArray snWarehouseArray = commodityInfo.getSnWarehouseArray();
                        // n becomes 1 when any entry has IsDel "0"; for example
                        // [{IsDel:1},{IsDel:0}] shows "已填写", while [{IsDel:1}] or an empty list
                        // shows "无". An entry lacking IsDel throws, ending the loop and leaving
                        // the text as it was.
                        int n = 0;
                        for (int i = 0; i < snWarehouseArray.length(); i++) {
                            JSONObject obj = snWarehouseArray.getJSONObject(i);
                            if (obj.get("IsDel").toString().equals("0")) {
                                n = 1;
                            }
                        }
                        if (n != 0)
                            sn.setText("已填写");
                        else
                            sn.setText("无");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The base fragment gets the result last, after this class has updated the entity and
        // widgets.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //点击事件处理
    @Override
    @Instrumented
    public void onClick(View v) {
        // The instrumentation hook is told of the click first, then the base class handles the
        // rows it owns, and only then does this class dispatch on the four ids it listens to.
        VdsAgent.onClick(this, v);
        super.onClick(v);
        // Ids not listed below fall through silently, as they belong to rows whose listeners are
        // handled elsewhere.
        int viewId = v.getId();
        if (viewId == R.id.item_unit) { // 计量单位
            launchUnitEdit();
        } else if (viewId == R.id.sv_class) { // 修改商品类别
            onClickClass();
        } else if (viewId == R.id.sv_specification) { // 规格
            onClickSpecification();
        } else if (viewId == R.id.iv_barcode_scan) { // 条形码
            onClickScanBarcode();
        }
    }

    /**
     * 获取加载商品数据
     */
    @Override
    protected void loadCommodityData() {
        // The host activity decides between add and edit; an IsCopyAdd argument set to true
        // overrides that with copy mode 3.
        mode = ((OrderCommodityInfoActivity) getActivity()).getMode();
        if (getArguments() != null) {
            boolean isCopy = getArguments().getBoolean("IsCopyAdd", false);
            if (isCopy) {
                mode = 3; // 复制
            }
        }
        // From here on all reads and writes in this fragment go through this entity;
        // setProductInfo is the only other place that replaces it.
        commodityInfo = ((OrderCommodityInfoActivity) getActivity()).getCommodityInfoEntity();
        // In add mode, or when the host's save type is 2, the host is asked to start its product
        // query followed by its default-class query, whose results come back through
        // handleQueryBillNoByType and handleOnQueryDefaultClassOnSuccess.
        if (isAdd() || ((OrderCommodityInfoActivity) (getActivity())).getSaveType() == 2) {
            ((OrderCommodityInfoActivity) (getActivity())).queryProductAfterThenQueryDefaultClass();
        }

        // Edit and copy start with warning values loaded from the product, so the
        // same-for-all-warehouses flag is derived from them; add mode keeps the default true.
        if (mode != 0) {
            allStockWarnSame = isStockWarnAllSame();
        }
    }

    /**
     * Compares every entry's LowerStock and HighStock with those of entry 0 and returns false at
     * the first difference. For [{LowerStock:1,HighStock:5},{LowerStock:1,HighStock:6}] it returns
     * false; a null, empty or single-entry array returns true. An entry that fails to parse is
     * skipped, and if entry 0 fails the baseline stays 0 and 0.
     */
    private boolean isStockWarnAllSame() {
        JSONArray stockWarnArray = commodityInfo.getStockWarnArray();
        if (stockWarnArray != null && stockWarnArray.length() > 0) {
            int len = stockWarnArray.length();
            double lowStock = 0;
            double highStock = 0;
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject tmpObj = stockWarnArray.getJSONObject(i);
                    double lowerNumber = StringUtil.strToDouble(StringUtil.getValueFromJSON(tmpObj, "LowerStock"));
                    double highNumber = StringUtil.strToDouble(StringUtil.getValueFromJSON(tmpObj, "HighStock"));
                    if (i == 0) {
                        lowStock = lowerNumber;
                        highStock = highNumber;
                    } else {
                        if (lowStock != lowerNumber)
                            return false;
                        if (highStock != highNumber)
                            return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 初始化View
     *
     * @param rootView
     */
    @Override
    protected void initViews(View rootView) {
        // The base initialisation runs first, then the helpers that bind this class's own widgets;
        // initShelfSwitch already writes shelf 1 for online add mode before the compat-mode reset
        // below can run.
        super.initViews(rootView);
        initImageViews(rootView);
        initSpecificationView(rootView);
        initShelfSwitch();
        initNameEdit();//名字
        initRemarkEdit();
        initStateSwitch();


        // Without the serial-number feature on the account, both the switch row and its message
        // are hidden, whatever the product's snManage value.
        if (!UserLoginInfo.getInstances().getIsOpenSN()) {
            rootView.findViewById(R.id.swv_sn).setVisibility(View.GONE);
            rootView.findViewById(R.id.sn_msg).setVisibility(View.GONE);
        }
        //兼容模式且保存并新增商品时，保存商品时，将标签和上架状态都置为默认
        if (!BusiUtil.isOnlinePattern() && ((OrderCommodityInfoActivity) (getActivity())).getSaveType() == 2) {
            commodityInfo.setProductLabel("");
            commodityInfo.setShelf(0);
        }

        // Only edit and copy have data to show; add mode keeps the widgets' initial state,
        // including the shelf default set in initShelfSwitch.
        if (isEdit() || isCopy()) {
            //初始化数据
            notifyUIDateChanged();
        }

        // The lambda needs an effectively final reference to the root view to find the barcode
        // field again when focus changes.
        final View rootV = rootView;
        rootView.findViewById(R.id.tv_single_unit_barcode_value).setOnFocusChangeListener(
                (v, hasFocus) -> onBarcodeFocusChanged(rootV, v, hasFocus));
    }

    /**
     * When the barcode field loses focus with text in it, a product lookup runs only if name, main
     * unit name and specification are all empty and the field text differs from
     * lastQueriedBarcode. The value sent and remembered is the main unit's barcode from the
     * entity, and a JSONException leaves lastQueriedBarcode unchanged so the next focus loss tries
     * again.
     */
    private void onBarcodeFocusChanged(View rootV, View v, boolean hasFocus) {
        if (!hasFocus)
            if (StringUtil.isStringNotEmpty(((EditText) rootV.findViewById(R.id.tv_single_unit_barcode_value)).getText().toString())) {
                if (StringUtil.isStringEmpty(commodityInfo.getCommodityName())
                        && StringUtil.isStringEmpty(commodityInfo.getMainUnit().getUnitName())
                        && StringUtil.isStringEmpty(commodityInfo.getSpecificationInfo().getProductSpecification())
                        && (StringUtil.isStringEmpty(lastQueriedBarcode) || !lastQueriedBarcode.equals(((EditText) rootV.findViewById(R.id.tv_single_unit_barcode_value)).getText().toString()))
                        ) {//查询商品接口 1.商品名为空。2单位为空。3规格为空！0.条码不为空。不为空则不查询扫描条形码带出的商品信息
                    try {
                        CommonBusiness commonBusiness = new CommonBusiness((OrderCommodityInfoActivity) getActivity());
                        commonBusiness.queryProductByBarcode(commodityInfo.getMainUnit().getBarcode());
                        lastQueriedBarcode = commodityInfo.getMainUnit().getBarcode();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    /**
     * 商品数据改变，重新更新UI
     */
    public void notifyUIDateChanged() {
        //图片数据改变
        notifyImageDataChanged();
        //条码UI刷新
        refreshBarcodeView();
        //商品名称
        refreshNameText();
        //商品类别
        refreshClassView();
        //计量单位
        refreshUnitText();
        //商品定价
        refreshPriceText();
        //规格
        refreshSpecificationText();

        //商品描述数据变化
        notifyDescriptionDataChanged();
        //标签
        refreshLabelImages();
        //是否上架
        refreshShelfSwitch();
        //相关商品数量变化
        notifyRelativeDataChanged();
        //备注
        refreshRemarkText();
        //是否停用
        refreshStateSwitch();
        // Shows the serial-number entry and turns the switch on when snManage is 1, and hides it
        // otherwise.
        refreshSnView();

        // 初始库存刷新
        notifyInitStockDataChanged();
        // Depends on allStockWarnSame, which loadCommodityData has already computed by the time
        // this refresh can run from initViews.
        refreshStockWarnText();
    }

    /**
     * 操作类型
     *
     * @return operateType
     */
    private String getOperateType() {
        // The same string goes out under both the classType and ClassType extras of the
        // initial-stock, stock-warning and serial-number screens.
        if (isAdd()) {
            return "AddMerchandise";
        } else if (isEdit()) {
            return "EditMerchandise";
        } else if (isCopy()) {
            return "CopyMerchandise";
        }
        return "";
    }

    public boolean isAdd() {
        return mode == 0;
    }

    public boolean isEdit() {
        return mode == 1;
    }

    /**
     * Exposes initStockEdited to callers outside this fragment; it stays false until the
     * initial-stock screen returns with an intent.
     */
    public boolean isEditInitStock() {
        return initStockEdited;
    }

    public boolean isCopy() {
        return mode == 3;
    }

    /**
     * Only swaps the reference; the widgets keep showing the old product until notifyUIDateChanged
     * is called.
     */
    public void setProductInfo(OrderCommodityInfoEntity commodityInfoEntity) {
        this.commodityInfo = commodityInfoEntity;
    }

    private void initNameEdit() {
        nameEdit = (FormEditText) rootView.findViewById(R.id.et_name);
        // Every keystroke is written into the entity, so commodityInfo always holds the current
        // name; refreshNameText's setText also fires this watcher and writes the same value back.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //同步内容到商品实体
                commodityInfo.setCommodityName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 更新商品名称
     */
    private void refreshNameText() {
        nameEdit.setText(commodityInfo.getCommodityName());
    }

    /**
     * The platform's permission answer is turned into a PermissionManager type and handed over
     * with the invokeParam saved in invoke, so the capture call that was waiting on it can be
     * completed or rejected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(getActivity(), type, invokeParam, this);
    }

    /**
     * 初始化图片相关View。
     *
     * @param rootView
     */
    private void initImageViews(View rootView) {
        imageGridView = (GridView) rootView.findViewById(R.id.gv_image);
        selectPhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_select_photo);

        // The adapter gets the entity's image list; takeSuccess, takeFail and refreshMainImage
        // change that list through commodityInfo.getImages() and then tell this adapter to redraw.
        imageAdapter = new OrderCommodityEditImageAdapter(this, commodityInfo.getImages());
        imageGridView.setAdapter(imageAdapter);

        // The placeholder layout is the way to add photos when the grid is hidden; its click goes
        // through selectPhoto and its online-mode check.
        selectPhotoLayout.setOnClickListener(v -> onSelectPhotoClick(v));

        imageHelper = ImageHelper.of();
    }

    private void onSelectPhotoClick(View v) {
        selectPhoto();
    }

    /**
     * Created on first use and wrapped by TakePhotoInvocationHandler bound to this fragment, so
     * the proxied capture calls pass through invoke below for a permission check first.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Only images with a non-empty compressed path are kept; each is uploaded through the
        // host's uploadImage, and its return value together with the local path form the new list
        // entry before the grid is refreshed.
        for (TImage image : result.getImages()) {
            if (StringUtil.isStringNotEmpty(image.getCompressPath())) {
                OrderProductImageEntity productImage = new OrderProductImageEntity(((OrderCommodityInfoActivity) getActivity()).uploadImage(image.getCompressPath()), image.getCompressPath());
                commodityInfo.getImages().add(productImage);
            }
        }
        notifyImageDataChanged();
    }


    @Override
    public void takeFail(TResult result, String msg) {
        // Any images that come with a failure result are handled the same way as in takeSuccess,
        // uploaded and added to the list, followed by the same refresh.
        for (TImage image : result.getImages()) {
            if (StringUtil.isStringNotEmpty(image.getCompressPath())) {
                OrderProductImageEntity productImage = new OrderProductImageEntity(((OrderCommodityInfoActivity) getActivity()).uploadImage(image.getCompressPath()), image.getCompressPath());
                commodityInfo.getImages().add(productImage);
            }
        }
        notifyImageDataChanged();
    }

    @Override
    public void takeCancel() {
        // A cancelled capture only logs the library's cancellation text; the image list and
        // widgets stay untouched.
        Log.i(TAG, getResources().getString(com.jph.takephoto.R.string.msg_operation_canceled));
    }

    public void notifyImageDataChanged() {
        // The helper is told the current count first so that the next pick starts from the number
        // already chosen, even outside online mode.
        imageHelper.setSelectedImageNum(commodityInfo.getImages().size());//加入已经选择的图片数量

        // Visibility is switched only in online mode; in compatible mode the adapter is not
        // notified here and the placeholder and grid keep their state.
        if (BusiUtil.isOnlinePattern()) {
            imageAdapter.notifyDataSetChanged();
            if (rootView != null) {
                // With at least one image the grid replaces the add-photo placeholder; with an
                // empty list the placeholder comes back and the grid is hidden.
                if (commodityInfo.getImages().size() > 0) {
                    rootView.findViewById(R.id.rl_select_photo).setVisibility(View.GONE);
                    imageGridView.setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.rl_select_photo).setVisibility(View.VISIBLE);
                    imageGridView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // The permission state needed by the proxied method is checked; on WAIT the request is
        // still pending, so the parameters are kept for onRequestPermissionsResult, and any other
        // type is returned without storing anything.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    public void selectPhoto() {

        // The online-mode flag is read from preferences under the lower-cased user id followed by
        // the online-pattern key, defaulting to true; when it is false a toast explains and
        // nothing opens.
        if (!BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
            return;
        }
        // The pad and its three buttons (camera, album, cancel) are built only on the first call,
        // so later calls reuse the same view and listeners.
        if (contentPadView == null) {
            ContentPad contentPad = new ContentPad(getActivity());
            contentPad.addButton("打开照相机", R.drawable.selector_bg_login_popup_window, v -> onCameraClick(contentPad, v), R.color.pin_normal);
            contentPad.addButton("从手机相册获取", R.drawable.selector_bg_login_popup_window, v -> onAlbumClick(contentPad, v), R.color.pin_normal);
            contentPad.addButton("取消", R.drawable.selector_bg_login_popup_window, v -> onCancelClick(contentPad, v), R.color.pin_normal);
            contentPadView = contentPad.setupForLogin();
            contentPad.setOutsideTouchEnable(true);
        }
        // The pad view is added to the window only once; after that it is only made visible again.
        // popupShowing is reset only when onDestroyView removes the pad, and WindowManager.addView
        // throws if the view is already attached.
        if (popupShowing) {
            // Both branches post to the UI thread, because adding a window or changing visibility
            // has to happen there.
            getActivity().runOnUiThread(() -> showPopup());
        } else {
            getActivity().runOnUiThread(() -> addPopupToWindow());
        }
    }

    private void onCameraClick(ContentPad contentPad, View v) {
        contentPad.hidden();
        // Below Android M runtime permissions do not apply, so the camera opens directly; on newer
        // versions it opens only when CAMERA is already granted, otherwise an alert is shown and
        // no request is made here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            imageHelper.getImage(false, getTakePhoto());
        } else {
            ((BaseActivity) (getActivity())).alert(getString(R.string.camera_user_error));
        }
    }

    /**
     * Same as the camera path but with the album flag set to true and no permission check before
     * the call.
     */
    private void onAlbumClick(ContentPad contentPad, View v) {
        contentPad.hidden();
        imageHelper.getImage(true, getTakePhoto());
    }

    /**
     * Only hides the pad; it stays attached to the window for reuse.
     */
    private static void onCancelClick(ContentPad contentPad, View v) {
        contentPad.hidden();
    }


    /**
     * Used once the pad is already attached; it only makes the hidden pad visible again.
     */
    private void showPopup() {
        contentPadView.setVisibility(View.VISIBLE);
    }

    private void addPopupToWindow() {
        WindowManager winm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The pad fills the screen as an application panel that cannot take focus, drawn with an
        // alpha-capable pixel format and anchored to the bottom.
        WindowManager.LayoutParams l = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_APPLICATION_PANEL, LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        l.gravity = Gravity.BOTTOM;
        l.width = LayoutParams.MATCH_PARENT;
        // An alpha of 140 out of 255 leaves the panel background about 55% opaque, so the form
        // shows through behind the buttons.
        contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
        winm.addView(contentPadView, l);
        // Set after addView, so a throw while adding leaves the flag false and the next
        // selectPhoto tries to add again.
        popupShowing = true;
    }

    // 图片预览界面回调，处理主图设置或删除
    private void refreshMainImage(int resultCode) {
        // The preview screen returns the chosen image index as its result code, with an intent; a
        // cancelled result has none and never gets here. Example: images [a, b, c] with result 2 marks
        // c as main, inserts it at 0 to give [c, a, b, c], then removes index 3 to give [c, a, b].
        // If the code is not below the list size, index_ stays 0, the order is unchanged and every
        // image is left unmarked.
        if (resultCode >= 0 && resultCode < 8) {
            int index_ = 0;
            for (int i = 0; i < commodityInfo.getImages().size(); i++) {
                if (i == resultCode) {
                    commodityInfo.getImages().get(i).setMain(true);
                    index_ = i;
                } else
                    commodityInfo.getImages().get(i).setMain(false);
            }
            commodityInfo.getImages().add(0, commodityInfo.getImages().get(index_));
            commodityInfo.getImages().remove(index_ + 1);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 跳转计量单位Activity(默认单位，多单位换算设置)。修改商品，复制商品
     **/

    private void launchUnitEdit() {
        // The unit screen gets the main and vice units, 1 or 0 for the serial-number switch, and
        // the multi-unit flag; its answer returns through UNIT_REQUEST_CODE.
        OrderProductUnitActivity.launchActivityForEdit(this, UNIT_REQUEST_CODE, commodityInfo.getMainUnit(), commodityInfo.getViceUnits(), isSnSwitchOn() ? 1 : 0, commodityInfo.isMultiUnit());
    }

    /**
     * The unit row is bound in the top-views hook and reports its clicks to onClick, which opens
     * launchUnitEdit.
     */
    @Override
    protected void initTopViews(View rootView) {
        // 计量单位栏
        unitView = (SelectView) rootView.findViewById(R.id.item_unit);
        unitView.setOnClickListener(this);
    }

    /**
     * 拿到计量单位设置的结果
     * （计量单位相关 综合）
     **/

    private void applyMainUnitResult(Intent intent) {
        UnitEntity mainUnit = commodityInfo.getMainUnit();

        // A missing extra makes the id or name null, and a missing IsDecimal counts as 0, so the
        // unit becomes non-decimal.
        mainUnit.setUnitId(intent.getStringExtra("MainUnitId"));
        mainUnit.setUnitName(intent.getStringExtra("MainUnitName"));
        mainUnit.setDecimal(intent.getIntExtra("IsDecimal", 0) == 1);


        // Read before the vice units because it decides whether they are overwritten; a missing
        // extra switches multi-unit off.
        commodityInfo.setMultiUnit(intent.getBooleanExtra("IsMultiUnit", false));//设置多单位开关状态

        // The three vice units are filled only in multi-unit mode, each ratio defaulting to 1; in
        // single-unit mode they keep whatever values they had before.
        if (commodityInfo.isMultiUnit()) {
            UnitEntity viceUnit1 = commodityInfo.getViceUnit1();

            viceUnit1.setUnitId(intent.getStringExtra("ViceUnitId1"));
            viceUnit1.setUnitName(intent.getStringExtra("ViceUnitName1"));
            viceUnit1.setUnitRatio(intent.getDoubleExtra("ViceUnitRatio1", 1));

            UnitEntity viceUnit2 = commodityInfo.getViceUnit2();

            viceUnit2.setUnitId(intent.getStringExtra("ViceUnitId2"));
            viceUnit2.setUnitName(intent.getStringExtra("ViceUnitName2"));
            viceUnit2.setUnitRatio(intent.getDoubleExtra("ViceUnitRatio2", 1));

            UnitEntity viceUnit3 = commodityInfo.getViceUnit3();

            viceUnit3.setUnitId(intent.getStringExtra("ViceUnitId3"));
            viceUnit3.setUnitName(intent.getStringExtra("ViceUnitName3"));
            viceUnit3.setUnitRatio(intent.getDoubleExtra("ViceUnitRatio3", 1));
        }

        unitView.setText(getUnitDisplayText());

        // 控制条形码样式
        if (commodityInfo.isMultiUnit()) {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.GONE);
            singleUnitBarcodeLayout.setVisibility(View.GONE);
            multiUnitBarcode.setVisibility(View.VISIBLE);
            refreshBarcodeText();
        } else {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            singleUnitBarcodeLayout.setVisibility(View.VISIBLE);
            multiUnitBarcode.setVisibility(View.GONE);
        }
    }

    //获取单位组合字符串
    private String getUnitDisplayText() {
        // Multi-unit mode joins the main name with each non-empty vice name by commas; main "box",
        // vice1 "pack", empty vice2 and vice3 "piece" give "box,pack,piece". Single-unit mode
        // returns the main name alone.
        String display;
        if (commodityInfo.isMultiUnit()) {
            String mainUnitName = commodityInfo.getMainUnit().getUnitName();
            String viceUnitName1 = commodityInfo.getViceUnit1().getUnitName();
            String viceUnitName2 = commodityInfo.getViceUnit2().getUnitName();
            String viceUnitName3 = commodityInfo.getViceUnit3().getUnitName();

            StringBuilder sb = new StringBuilder();
            sb.append(mainUnitName);
            sb.append(TextUtils.isEmpty(viceUnitName1) ? "" : "," + viceUnitName1);
            sb.append(TextUtils.isEmpty(viceUnitName2) ? "" : "," + viceUnitName2);
            sb.append(TextUtils.isEmpty(viceUnitName3) ? "" : "," + viceUnitName3);
            display = sb.toString();
        } else {
            display = commodityInfo.getMainUnit().getUnitName();
        }
        return display;
    }

    private void refreshUnitText() {
        unitView.setText(getUnitDisplayText());
    }

    @Override
    protected void initBarcodeViews(View rootView) {
        // The base class sets up the barcode widgets first; the scan icon then sends its clicks to
        // onClick, which starts onClickScanBarcode.
        super.initBarcodeViews(rootView);
        rootView.findViewById(R.id.iv_barcode_scan).setOnClickListener(this);
    }

    //根据界面按钮区分请求码，直接launch 扫码界面
    public void onClickScanBarcode() {
        // The scan screen is opened by action with a product-adding flag and a prompt text, and
        // answers under SCAN_BARCODE_REQUEST_CODE.
        Intent intent = new Intent(WiseActions.Scan_Action);
        intent.putExtra("addProduct", true);
        intent.putExtra("ScanHint", "请扫描商品 条形码");
        startActivityForResult(intent, SCAN_BARCODE_REQUEST_CODE);
    }

    //扫码结果： 显示结果，并按条码查询商品
    private void applyScanResult(Intent intent) {

        // A cancelled scan gives no intent and is ignored; otherwise the barcode goes into the
        // entity and the field, and the lookup follows the same rules as the focus handler in
        // onBarcodeFocusChanged.
        if (intent != null) {
            String barcode = intent.getStringExtra("SCAN_RESULT");
            commodityInfo.getMainUnit().setBarcode(barcode);
            singleUnitBarcodeValue.setText(barcode);
            if (StringUtil.isStringEmpty(commodityInfo.getCommodityName())
                    && StringUtil.isStringEmpty(commodityInfo.getMainUnit().getUnitName())
                    && StringUtil.isStringEmpty(commodityInfo.getSpecificationInfo().getProductSpecification())
                    && (StringUtil.isStringEmpty(lastQueriedBarcode) || !lastQueriedBarcode.equals(barcode))
                    ) {//查询商品接口 1.商品名为空。2单位为空。3规格为空！0.条码不为空。不为空则不查询扫描条形码带出的商品信息
                try {
                    CommonBusiness commonBusiness = new CommonBusiness((OrderCommodityInfoActivity) getActivity());
                    commonBusiness.queryProductByBarcode(commodityInfo.getMainUnit().getBarcode());
                    lastQueriedBarcode = commodityInfo.getMainUnit().getBarcode();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //输入条码跳转事件
    @Override
    public void onClickBarcode() {
        // The barcode screen gets the main barcode and unit name, the names of the non-empty vice
        // units, the full unit JSON only for multi-unit products and the product id only when the
        // product already has one.
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
        UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
        UnitEntity viceUnit3 = commodityInfo.getViceUnit3();

        Intent intent = new Intent();
        intent.setAction(WiseActions.BarCodeSave_Action);
        intent.putExtra("tiaoCode", mainUnit.getBarcode());
        intent.putExtra("MainUnitName", mainUnit.getUnitName());

        if (!viceUnit1.isEmpty())
            intent.putExtra("ViceUnitName1", viceUnit1.getUnitName());
        if (!viceUnit2.isEmpty())
            intent.putExtra("ViceUnitName2", viceUnit2.getUnitName());
        if (!viceUnit3.isEmpty())
            intent.putExtra("ViceUnitName3", viceUnit3.getUnitName());

        if (commodityInfo.isMultiUnit()) {
            intent.putExtra("UnitJSONArray", commodityInfo.getUnitsJSONArray().toString());
        }

        if (StringUtil.isStringNotEmpty(commodityInfo.getCommodityId())) {
            intent.putExtra("ProductId", commodityInfo.getCommodityId());//多单位增加商品ID可以在单位详情界面使用快捷编辑按钮
        }

        startActivityForResult(intent, INPUT_BARCODE_REQUEST_CODE);
    }

    //输入条码返回结果
    private void applyBarcodeResult(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("UnitJSONArray")) {
                try {
                    String unitJSONString = intent.getStringExtra("UnitJSONArray");

                    if (StringUtil.isStringNotEmpty(unitJSONString)) {
                        JSONArray unitJSONArray = new JSONArray(unitJSONString);
                        // Array positions 0 to 3 map to the main unit and vice units 1 to 3. The
                        // nesting means vice2 is read only when vice1 is non-empty and vice3 only
                        // when vice2 is too; a shorter array throws, keeping the barcodes already
                        // set and skipping the text refresh.
                        commodityInfo.getMainUnit().setBarcode(unitJSONArray.getJSONObject(0).getString("BarCode"));

                        if (!commodityInfo.getViceUnit1().isEmpty()) {
                            commodityInfo.getViceUnit1().setBarcode(unitJSONArray.getJSONObject(1).getString("BarCode"));

                            if (!commodityInfo.getViceUnit2().isEmpty()) {
                                commodityInfo.getViceUnit2().setBarcode(unitJSONArray.getJSONObject(2).getString("BarCode"));

                                if (!commodityInfo.getViceUnit3().isEmpty()) {
                                    commodityInfo.getViceUnit3().setBarcode(unitJSONArray.getJSONObject(3).getString("BarCode"));
                                }
                            }
                        }
                    }

                    if (commodityInfo.hasBarcode())
                        multiUnitBarcode.setText(" ");
                    // Rebuilds the multi-unit text from the entity's unit JSON, which now includes
                    // the barcodes set above.
                    refreshBarcodeText();// 更新条码文本
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 刷新条形码文本
     */
    private void refreshBarcodeText() {
        String barcodeText = "";

        // Each unit's BarCode, or an empty string when absent, is joined by StringUtil.joinStr in
        // array order; an entry that fails to parse is left out and a null or empty array gives
        // empty text.
        JSONArray unitJSONArray = commodityInfo.getUnitsJSONArray();

        if (unitJSONArray != null && unitJSONArray.length() > 0) {
            int len = unitJSONArray.length();

            JSONObject jsonObject;
            for (int i = 0; i < len; i++) {
                try {
                    jsonObject = unitJSONArray.getJSONObject(i);
                    String barcode = "";
                    if (jsonObject.has("BarCode")) {
                        barcode = jsonObject.getString("BarCode");
                    }
                    barcodeText = StringUtil.joinStr(barcodeText, barcode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        multiUnitBarcode.setText(barcodeText);
    }

    private void refreshBarcodeView() {
        // 控制条形码样式
        if (commodityInfo.isMultiUnit()) {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.GONE);
            singleUnitBarcodeLayout.setVisibility(View.GONE);
            multiUnitBarcode.setVisibility(View.VISIBLE);
            if (commodityInfo.hasBarcode())
                multiUnitBarcode.setText(" ");
            refreshBarcodeText();// 更新条码文本
        } else {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            singleUnitBarcodeLayout.setVisibility(View.VISIBLE);
            multiUnitBarcode.setVisibility(View.GONE);
            singleUnitBarcodeValue.setText(commodityInfo.getMainUnit().getBarcode());
        }
        // The single field is cleared when it shows "未填写" or the value StringUtil.replaceNullStr
        // gives for an empty string, so neither appears as a real barcode.
        String b = singleUnitBarcodeValue.getText().toString();
        if (b.equals("未填写") || b.equals(StringUtil.replaceNullStr("")))
            singleUnitBarcodeValue.setText("");
    }

    //修改商品分类
    public void onClickClass() {
        // Opens the class list for editing with the current class id and name; the answer counts
        // only with resultCode 1.
        Intent intent = new Intent();
        //商品所属类型ID
        intent.putExtra("ClassId", commodityInfo.getClassId());
        //商品所属类型名称
        intent.putExtra("ClassName", commodityInfo.getClassName());
        intent.putExtra("ActionType", 2);//编辑操作
        intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);//新增商品
        intent.putExtra("CanEdit", true);
        intent.setAction(WiseActions.ProductClassList_Action);
        startActivityForResult(intent, CLASS_REQUEST_CODE);
    }

    @Override
    protected void initUnitViews(View rootView) {
        // The class row is bound in the unit-views hook and its clicks go through onClick to
        // onClickClass.
        classView = (SelectView) rootView.findViewById(R.id.sv_class);
        classView.setOnClickListener(this);
    }

    private void applyClassResult(Intent intent) {
        // Missing extras make the id and name null; refreshClassView then rebuilds the product
        // number from the new class name.
        commodityInfo.setClassId(intent.getStringExtra("ClassId"));
        commodityInfo.setClassName(intent.getStringExtra("ClassName"));
        refreshClassView();
    }

    /**
     * 设置默认分类和商品编号
     *
     * @param object
     */
    public void handleOnQueryDefaultClassOnSuccess(JSONObject object) {
        // Only the first entry of DefaulstProductClassList is used; a missing key or empty list
        // leaves the class untouched. The product number is rebuilt with the new class name and
        // stored only when the result is non-empty.
        JSONArray data = null;
        try {
            if (object.has("DefaulstProductClassList")) {
                data = object.getJSONArray("DefaulstProductClassList");
                if (data.length() > 0) {
                    commodityInfo.setClassId(data.getJSONObject(0).getString("ClassId"));
                    commodityInfo.setClassName(data.getJSONObject(0).getString("ClassName"));
                    this.commodityNo = buildNoWithClass(commodityInfo.getClassName());
                    if (StringUtil.isStringNotEmpty(this.commodityNo))
                        commodityInfo.setCommodityNo(this.commodityNo);
                    classView.setText(commodityInfo.getClassName());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据分类名称的拼音首字母生成商品编号
     *
     * @param productKind
     * @return 商品编号
     */
    private String buildNoWithClass(String productKind) {
        // The class code is the pinyin initials of the class name. With a bill number template,
        // "_FL_" becomes "_<code>_", so "SP_FL_0001" with code "XY" gives "SP_XY_0001". Otherwise
        // a number with two underscores has its middle part replaced, "A_B_C" giving "A_XY_C"; a
        // number with one underscore, none, or a leading one comes back unchanged.
        String simpleCode = "";
        simpleCode = PinYin.getFirstPinYin(productKind);
        String commodityNo = this.commodityNo;
        if (StringUtil.isStringNotEmpty(this.billNo)) {
            commodityNo = this.billNo.replace("_FL_", "_" + simpleCode + "_");
        } else {
            if (this.commodityNo.indexOf("_") > 0) {
                if (this.commodityNo.indexOf("_") == this.commodityNo.lastIndexOf("_"))
                    return commodityNo;
                String[] commodityNos = this.commodityNo.split("_");
                commodityNo = commodityNos[0] + "_" + simpleCode + "_" + commodityNos[2];
            }
        }
        return commodityNo;
    }


    private void refreshClassView() {

        //设置商品简码和编号
        commodityNo = buildNoWithClass(commodityInfo.getClassName());
        if (StringUtil.isStringNotEmpty(commodityNo))
            commodityInfo.setCommodityNo(commodityNo);

        classView.setText(commodityInfo.getClassName());
        classView.requestFocus();
    }


    /**
     * 查询单据编号
     *
     * @param object
     * @throws JSONException
     */
    public void handleQueryBillNoByType(JSONObject object) throws JSONException {
        // Stores the template first so that the buildNoWithClass calls below and in the
        // default-class callback can replace its class marker.
        this.billNo = object.getString("BillNo");
        // In copy mode the class name gives the prefix. Because billNo is already set at this
        // point, the result is the bill number with its "_FL_" marker replaced.
        this.commodityNo = (isCopy() ? buildNoWithClass(commodityInfo.getClassName()) : this.billNo);
        commodityInfo.setCommodityNo(this.commodityNo);
        // For save type 2 the default-class query is skipped here, so the class chosen before
        // stays on the form.
        if (((OrderCommodityInfoActivity) (getActivity())).getSaveType() != 2) {
            //查询默认分类接口
            ((OrderCommodityInfoActivity) (getActivity())).queryDefaultClass();
        }
    }

    private void initSpecificationView(View rootView) {
        specificationView = (SelectView) rootView.findViewById(R.id.sv_specification);
        specificationView.setOnClickListener(this);
    }

    //跳转商品规格选择界面
    public void onClickSpecification() {
        // With specification data the screen opens in edit mode, otherwise in an empty mode; both
        // answer under SPECIFICATION_REQUEST_CODE.
        if (commodityInfo.getSpecificationInfo() != null) {
            OrderProductSpecificationActivity.launchActivityForEdit(this, SPECIFICATION_REQUEST_CODE, commodityInfo.getSpecificationInfo());
        } else {
            OrderProductSpecificationActivity.launchActivityForNoData(this, SPECIFICATION_REQUEST_CODE);
        }

    }

    //拿到商品规格设置后的结果
    private void applySpecificationResult(Intent intent) {

        // Multi-specification results carry a display string plus five id and name pairs; single
        // ones carry only the display string. Missing extras become null fields in the new entity.
        if (intent.getBooleanExtra("IsMultiSpecification", false)) {
            commodityInfo.setSpecificationInfo(new OrderProductSpecificationEntity(
                    intent.getStringExtra("ProductSpecification"),

                    intent.getStringExtra("SpecificationId1"),
                    intent.getStringExtra("SpecificationName1"),

                    intent.getStringExtra("SpecificationId2"),
                    intent.getStringExtra("SpecificationName2"),

                    intent.getStringExtra("SpecificationId3"),
                    intent.getStringExtra("SpecificationName3"),

                    intent.getStringExtra("SpecificationId4"),
                    intent.getStringExtra("SpecificationName4"),

                    intent.getStringExtra("SpecificationId5"),
                    intent.getStringExtra("SpecificationName5")
            ));
        } else {
            commodityInfo.setSpecificationInfo(new OrderProductSpecificationEntity(
                    intent.getStringExtra("ProductSpecification")));
        }

        refreshSpecificationText();
    }

    private void refreshSpecificationText() {
        // Displays the specification entity's toString; a null specification would throw here,
        // which applySpecificationResult avoids by always storing a new entity.
        specificationView.setText(commodityInfo.getSpecificationInfo().toString());
    }


    @Override
    public void onClickProductDescription() {//商品描述点击事件

        // Same online-mode preference check as selectPhoto; offline the editor does not open.
        if (!BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
            return;
        }

        Intent intent = new Intent(getActivity(), RichEditorActivity.class);

        // Editing a product with save type 0 and no local description passes only the product id
        // instead of the text; every other case passes the current description, which may be
        // empty.
        if (isEdit() && ((OrderCommodityInfoActivity) getActivity()).getSaveType() == 0 && StringUtil.isStringEmpty(commodityInfo.getDesc())) {
            intent.putExtra("ProductId", commodityInfo.getCommodityId());
        } else {
            intent.putExtra("Description", commodityInfo.getDesc());
        }

        startActivityForResult(intent, DESCRIPTION_REQUEST_CODE);
    }

    private void applyDescriptionResult(Intent intent) {
        // The description is replaced only when the editor returns one; the hint is refreshed even
        // after a cancel.
        if (intent != null && intent.hasExtra("Description")) {
            commodityInfo.setDesc(intent.getStringExtra("Description"));
        }
        notifyDescriptionDataChanged();
    }

    /**
     * 商品描述状态改变
     */
    public void notifyDescriptionDataChanged() {
        // Only the hint changes, to "已填写" when a description exists or to the prompt text
        // otherwise; the description itself is never shown on this row.
        if (StringUtil.isStringNotEmpty(commodityInfo.getDesc()))
            ((SelectView) rootView.findViewById(R.id.sv_product_description)).setHint("已填写");
        else
            ((SelectView) rootView.findViewById(R.id.sv_product_description)).setHint("填写商品图文描述");
    }

    /**
     * 标签点击事件
     */
    public void onClickLabel(View labelImg) {

        // Same offline check as the other online-only actions; the label stays unchanged when
        // offline.
        if (!BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
            return;
        }

        // The product holds at most one label. Tapping the active label clears it and tapping
        // another replaces it, so "推荐" followed by a tap on the new label gives "新品".
        // getProductLabel must not be null for these equals calls.
        int labelImgId = labelImg.getId();
        if (labelImgId == R.id.iv_label_new) {
            if (commodityInfo.getProductLabel().equals("新品")) {
                commodityInfo.setProductLabel("");
            } else {
                commodityInfo.setProductLabel("新品");//设置标签内容
            }
        } else if (labelImgId == R.id.iv_label_recommendation) {
            if (commodityInfo.getProductLabel().equals("推荐")) {
                commodityInfo.setProductLabel("");
            } else {
                commodityInfo.setProductLabel("推荐");
            }
        } else if (labelImgId == R.id.iv_label_hot) {
            if (commodityInfo.getProductLabel().equals("热销")) {
                commodityInfo.setProductLabel("");
            } else {
                commodityInfo.setProductLabel("热销");
            }
        }
        refreshLabelImages();//更新标签UI
    }

    //标签相关
    @Override
    protected void initPriceView(View rootView) {
        // The three label images are bound in the price-view hook, and each click goes through
        // onLabelClick to onClickLabel.
        newLabelView = (ImageView) rootView.findViewById(R.id.iv_label_new);
        recommendLabelView = (ImageView) rootView.findViewById(R.id.iv_label_recommendation);
        hotLabelView = (ImageView) rootView.findViewById(R.id.iv_label_hot);

        newLabelView.setOnClickListener(v -> onLabelClick(v));
        recommendLabelView.setOnClickListener(v -> onLabelClick(v));
        hotLabelView.setOnClickListener(v -> onLabelClick(v));
    }

    private void onLabelClick(View v) {
        onClickLabel(v);
    }

    /**
     * 更新标签样式
     */
    private void refreshLabelImages() {
        // All three images are reset to their unselected drawable before at most one is selected,
        // so switching labels never leaves two marked.
        newLabelView.setImageResource(R.drawable.order_product_label_new_n);
        recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_n);
        hotLabelView.setImageResource(R.drawable.order_product_label_hot_n);

        if (StringUtil.isStringNotEmpty(commodityInfo.getProductLabel())) {
            if (commodityInfo.getProductLabel().equals("新品")) {
                newLabelView.setImageResource(R.drawable.order_product_label_new_s);
            } else if (commodityInfo.getProductLabel().equals("推荐")) {
                recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_s);
            } else if (commodityInfo.getProductLabel().equals("热销")) {
                hotLabelView.setImageResource(R.drawable.order_product_label_hot_s);
            }
        }
    }

    @Override
    public void onClickInputPrice() {
        // Prices are entered per unit, so without a main unit only a toast is shown.
        if (commodityInfo.getMainUnit().isEmpty()) {
            AndroidUtil.showToastMessage(getActivity(), "请选择单位", 0);
        } else {
            OrderProductPriceActivity.launchActivityForEdit(this, PRICE_REQUEST_CODE, commodityInfo.isMultiUnit(),
                    commodityInfo.getMainUnit(), commodityInfo.getViceUnit1(),
                    commodityInfo.getViceUnit2(), commodityInfo.getViceUnit3());
        }
    }

    private void applyPriceResult(Intent intent) {
        if (intent != null) {
            // The main unit is replaced by the serialized object from the price screen; vice units
            // are replaced only in multi-unit mode, otherwise they keep their values.
            commodityInfo.setMainUnit((UnitEntity) intent.getSerializableExtra("MainUnit"));
            if (commodityInfo.isMultiUnit()) {
                commodityInfo.setViceUnit1((UnitEntity) intent.getSerializableExtra("ViceUnit1"));
                commodityInfo.setViceUnit2((UnitEntity) intent.getSerializableExtra("ViceUnit2"));
                commodityInfo.setViceUnit3((UnitEntity) intent.getSerializableExtra("ViceUnit3"));
            }
            refreshPriceText();
        }
    }

    private void refreshPriceText() {
        String priceText = "";
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        // Collects the main unit's three base prices, plus three more when client rank pricing is
        // on, and shows their range.
        List<String> priceData = new LinkedList<>();
        priceData.add(mainUnit.getLSPrice());
        priceData.add(mainUnit.getPFPrice());
        priceData.add(mainUnit.getZDPrice());
        if (UserLoginInfo.getInstances().isOpenClientRankPrice()) {
            priceData.add(mainUnit.getPFPrice1());
            priceData.add(mainUnit.getPFPrice2());
            priceData.add(mainUnit.getPFPrice3());
        }
        double minPrice = StringUtil.getMinData(priceData);
        double maxPrice = StringUtil.getMaxData(priceData);
        // When min and max are both 0 the unit JSON may still hold prices not gathered here, so
        // hasNonZeroPrice decides between "已填写" and empty text.
        if (minPrice == 0 && maxPrice == 0) { // 没有价格，看是否真的有数据
            if (hasNonZeroPrice())
                priceText = "已填写";
        } else {
            // Users without the price permission see only "已填写" instead of amounts.
            if (!BusiUtil.checkIsHasPricePerm()) {
                priceText = "已填写";
            } else {
                String unitName = mainUnit.getUnitName();
                // Equal bounds give one amount, for example "12/box"; different ones give a range
                // such as "8~12/box", each formatted by parseMoneyEdit with
                // BaseActivity.MoneyDecimalDigits.
                priceText = minPrice == maxPrice ? StringUtil.parseMoneyEdit("" + minPrice, BaseActivity.MoneyDecimalDigits) + "/" + unitName :
                        StringUtil.parseMoneyEdit("" + minPrice, BaseActivity.MoneyDecimalDigits) + "~" + StringUtil.parseMoneyEdit("" + maxPrice, BaseActivity.MoneyDecimalDigits) + "/" + unitName;
            }
        }
        price.setText(priceText);
    }

    /**
     * 判断是否真的有价格数据
     *
     * @return true 是 （单位相关价格）
     */
    private boolean hasNonZeroPrice() {
        // Scans every unit's JSON for any non-zero price among four base prices and, for product
        // type 0 with rank pricing on, three client prices. Otherwise empty strings stand in those
        // slots. The first unit with a non-zero value returns true, and a null array gives false.
        JSONArray unitsJSONArray = commodityInfo.getUnitsJSONArray();
        boolean b = false;
        if (unitsJSONArray != null) {
            int len = unitsJSONArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject unitJSON = unitsJSONArray.getJSONObject(i);
                    List<String> priceData = new LinkedList<>();
                    priceData.add(StringUtil.getValueFromJSON(unitJSON, "SalePrice"));
                    priceData.add(StringUtil.getValueFromJSON(unitJSON, "PFPrice"));
                    priceData.add(StringUtil.getValueFromJSON(unitJSON, "LowerPrice"));
                    priceData.add(StringUtil.getValueFromJSON(unitJSON, "BuyPrice"));

                    String pFPrice1 = "", pFPrice2 = "", pFPrice3 = "";
                    if (BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        pFPrice1 = StringUtil.getValueFromJSON(unitJSON, "ClientPFPrice1");
                        pFPrice2 = StringUtil.getValueFromJSON(unitJSON, "ClientPFPrice2");
                        pFPrice3 = StringUtil.getValueFromJSON(unitJSON, "ClientPFPrice3");
                    }
                    priceData.add(pFPrice1);
                    priceData.add(pFPrice2);
                    priceData.add(pFPrice3);
                    if (!StringUtil.checkIsAllDataZero(priceData)) {
                        b = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    //跳转到初始库存Activity
    @Override
    protected void onClickInitStock() {
        // Initial stock is entered in the main unit, so the screen does not open until a unit is
        // chosen.
        if (commodityInfo.getMainUnit().isEmpty()) {
            AndroidUtil.showToastMessage(getActivity(), "请先选择单位", 0);
        } else {
            Intent intent = new Intent();
            //创建/编辑
            intent.setAction(WiseActions.InputInitialValue_Action);
            intent.putExtra("classType", getOperateType());

            intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
            intent.putExtra("IsDecimal", commodityInfo.getMainUnit().isDecimal() ? 1 : 0);
            //商品所属类型
            intent.putExtra("ClassType", getOperateType());
            intent.putExtra("snManageSelect", isSnSwitchOn() ? 1 : 0);


            try {
                // With the serial-number switch off and existing stock data whose first entry has
                // no WarehouseName, only productId is sent when set; in every other case the
                // serial-number list, the stock array and the entity's product id are sent.
                if (!isSnSwitchOn() && commodityInfo.getInitAndStockArray() != null && commodityInfo.getInitAndStockArray().length() != 0) {
                    JSONArray tmpJsonArray = commodityInfo.getInitAndStockArray();
                    JSONObject tmpObj = tmpJsonArray.getJSONObject(0);
                    if (!tmpObj.has("WarehouseName") && StringUtil.isStringNotEmpty(productId))
                        intent.putExtra("ProductId", productId);
                    else {
                        if (specsJson != null)
                            intent.putExtra("SNWarehouseList", specsJson.toString());
                        if (commodityInfo.getInitAndStockArray() != null)
                            intent.putExtra("WarehouseInitStockArray", commodityInfo.getInitAndStockArray().toString());
                        intent.putExtra("ProductId", commodityInfo.getCommodityId());
                    }
                } else {
                    if (specsJson != null)
                        intent.putExtra("SNWarehouseList", specsJson.toString());
                    if (commodityInfo.getInitAndStockArray() != null)
                        intent.putExtra("WarehouseInitStockArray", commodityInfo.getInitAndStockArray().toString());
                    intent.putExtra("ProductId", commodityInfo.getCommodityId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // IsGuide is false and the screen answers under INIT_REQUEST_CODE, handled by
            // applyInitStockResult.
            intent.putExtra("IsGuide", false);
            startActivityForResult(intent, INIT_REQUEST_CODE);
        }
    }

    //存货预警Activity传回
    private void applyStockWarnResult(Intent intent) {
        if (intent != null) {
            // A missing flag counts as all warehouses sharing one range.
            allStockWarnSame = intent.getBooleanExtra("IsAllStockWarnSame", true);
            try {
                // Parsed twice, once for the entity and once for warehouseStockWarnArray; a parse
                // failure skips the text refresh below.
                if (intent.hasExtra("WarehouseStockWarnArray")) {
                    String strMap = intent.getStringExtra("WarehouseStockWarnArray");
                    commodityInfo.setStockWarnArray(new JSONArray(strMap));
                    warehouseStockWarnArray = new JSONArray(strMap);
                }

                refreshStockWarnText();//更新文本状态
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //初始库存Activity传回
    private void applyInitStockResult(Intent intent) {
        if (intent != null) {
            // Set even when neither extra is present, so from now on notifyInitStockDataChanged
            // sums getInitAndStockArray in every mode.
            initStockEdited = true;
            try {
                if (intent.hasExtra("WarehouseInitStockArray")) {
                    String strMap = intent.getStringExtra("WarehouseInitStockArray");
                    commodityInfo.setInitAndStockArray(new JSONArray(strMap));
                }

                // The initial-stock screen can also return warning values, which replace the
                // entity's array here without refreshing the warning text.
                if (intent.hasExtra("WarehouseStockWarnArray")) {
                    String strMap = intent.getStringExtra("WarehouseStockWarnArray");
                    commodityInfo.setStockWarnArray(new JSONArray(strMap));
                }

                notifyInitStockDataChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //存货预警点击
    @Override
    protected void onClickStockWarn() {
        // Like initial stock, warning values need a main unit; the current array is sent only when
        // it has entries.
        if (commodityInfo.getMainUnit().isEmpty()) {
            AndroidUtil.showToastMessage(getActivity(), "请先选择单位", 0);
        } else {
            Intent intent = new Intent();
            //创建/编辑
            intent.setAction(WiseActions.StockWarnValue_Action);
            intent.putExtra("IsAllStockWarnSame", allStockWarnSame);
            intent.putExtra("classType", getOperateType());

            intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
            intent.putExtra("IsDecimal", commodityInfo.getMainUnit().isDecimal() ? 1 : 0);
            //商品所属类型
            intent.putExtra("ClassType", getOperateType());

            intent.putExtra("IsGuide", false);
            if (commodityInfo.getStockWarnArray() != null && commodityInfo.getStockWarnArray().length() != 0)
                intent.putExtra("WarehouseStockWarnArray", commodityInfo.getStockWarnArray().toString());
            startActivityForResult(intent, STOCKWARN_REQUEST_CODE);
        }
    }

    @Override
    protected void onClickSn() {
        boolean edit = isEdit();
        // Editing a serial-numbered product that business documents already reference shows an
        // alert instead of opening the serial-number screen.
        if (edit && commodityInfo.getSnManage() == 1 && commodityInfo.isRefByBills()) {
            ((BaseActivity) getActivity()).alert("该序列号商品被单据引用，无法补录/修改序列号\n若您的序列号有误，建议通过盘点功能修正。");
            return;
        }

        Intent intent = new Intent();
        //商品id
        intent.setAction(WiseActions.WarehouseSelectList_Action);
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        intent.putExtra("IsReferenced", commodityInfo.isRefByBills());
        if (specsJson != null) {
            intent.putExtra("SNWarehouseList", specsJson.toString());
        }
        //计量单位
        intent.putExtra("UnitName", commodityInfo.getMainUnit().getUnitName());
        intent.putExtra("ClassType", getOperateType());
        intent.putExtra("IsSNMerchandise", commodityInfo.getSnManage() == 1);
        // The base class's unitsJson goes out as the stock array when present; otherwise an empty
        // array is sent whenever a serial-number list exists, and relatedJson goes as InitCount.
        if (unitsJson != null) {
            intent.putExtra("WarehouseInitStockArray", unitsJson.toString());
        } else if (specsJson != null) {
            intent.putExtra("WarehouseInitStockArray", "[]");
        }
        if (relatedJson != null) {
            intent.putExtra("InitCount", relatedJson.toString());
        }
        startActivityForResult(intent, INTENT_TO_SELECT_WAREHOUSE);
    }

    @Override
    protected void initSnView(View rootView) {
        super.initSnView(rootView);
        // The base class creates the serial-number switch; this class adds the rules that decide
        // whether a toggle is accepted.
        snSwitch.setOnSwitchToggleListener(view -> onSnSwitchToggle(view));
    }

    private void onSnSwitchToggle(View view) {
        // A false state means the user is turning serial numbers on. Multi-unit products, decimal
        // units, products waiting on stock-in or stock-out documents and non-integer stock each
        // stop the attempt with a message, in that order.
        if (snSwitch.getSwitchState() == false) {
            if (commodityInfo.isMultiUnit()) {
                ((BaseActivity) getActivity()).alert("商品开启了多单位，无法开启序列号");
                return;
            }

            if (commodityInfo.getMainUnit().isDecimal()) {
                AndroidUtil.showToastMessage(getActivity(), "商品单位支持小数，无法开启序列号", 1);
                return;
            }
            // 开启序列号添加条件，未处理完成的待出入库单据提示；
            if (commodityInfo.isInWaitIO()) {
                AndroidUtil.showToastMessage(getActivity(), "该商品存在未处理完成的待出入库单据，无法启用序列号", 1);
                return;
            }

            if (isInitStockInteger() == false) {
                AndroidUtil.showToastMessage(getActivity(), "该商品当前库存不为整数，无法启用序列号", 1);
                return;
            }
            // The switch is not set here; enableSn sets it directly only outside edit mode.
            enableSn();
        } else {
            // Turning off is refused in compatible mode while editing and for serial-numbered
            // products already referenced by documents; otherwise the entry is hidden, the switch
            // turned off and snManage set to 0.
            if (!BusiUtil.isOnlinePattern() && isEdit()) {
                AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，不能进行该操作", 1);
                return;
            }
            if (commodityInfo.getSnManage() == 1 && commodityInfo.isRefByBills()) {
                ((BaseActivity) getActivity()).alert("该序列号商品已被业务单据引用，不允许关闭序列号");
                return;
            }
            disableSn();
            snSwitch.setSwitchState(false);
            commodityInfo.setSnManage(0);
        }
    }

    private void enableSn() {
        // In edit mode only a server query about package membership is sent here, and the switch
        // stays as it is. In add or copy mode isCanOpenSn runs with a null array, which skips the
        // negative-stock check.
        if (isEdit()) {
            try {
                SaleAndStorageBusiness service = new SaleAndStorageBusiness((OrderCommodityInfoActivity) (getActivity()));
                service.ifProductAsProductPackageMember(commodityInfo.getCommodityId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (isCanOpenSn(null)) {
                sn.setVisibility(View.VISIBLE);
                sn.performClick();// 触发序列号填写点击事件
                snSwitch.setSwitchState(true);
                commodityInfo.setSnManage(1);
            }
        }
        // Without the initial-stock permission for menu "140101" the serial-number entry is hidden
        // again, though the switch and snManage set above stay on.
        if (!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_INIT_STOCK))
            sn.setVisibility(View.GONE);
    }

    private void disableSn() {
        sn.setVisibility(View.GONE);
        // Clears the static serial-number array on BaseActivity, which is shared by every screen
        // that reads that field.
        BaseActivity.snJSONArray = null;
    }


    /**
     * Uses getInitAndStockArray when set and otherwise the detail array; each entry's InitStock
     * and ProductCount must be whole numbers, so 2.5 returns false. With both arrays null, or
     * after a parse error, it returns true.
     */
    private boolean isInitStockInteger() {
        JSONObject tmpObj = null;
        try {
            if (commodityInfo.getInitAndStockArray() != null) {
                for (int i = 0; i < commodityInfo.getInitAndStockArray().length(); i++) {
                    tmpObj = commodityInfo.getInitAndStockArray().getJSONObject(i);
                    if (StringUtil.isInteger(tmpObj.getDouble("InitStock")) == false
                            || StringUtil.isInteger(tmpObj.getDouble("ProductCount")) == false) {
                        return false;
                    }
                }
            } else if (commodityInfo.getInitAndStockArrayForDetail() != null) {
                for (int i = 0; i < commodityInfo.getInitAndStockArrayForDetail().length(); i++) {
                    tmpObj = commodityInfo.getInitAndStockArrayForDetail().getJSONObject(i);
                    if (StringUtil.isInteger(tmpObj.getDouble("InitStock")) == false
                            || StringUtil.isInteger(tmpObj.getDouble("ProductCount")) == false) {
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
     * Checks multi-unit, then decimal unit, then negative stock when an array is given; the first
     * failing rule shows its alert and returns false.
     */
    public boolean isCanOpenSn(final JSONArray tmpJsonArray) {
        if (commodityInfo.isMultiUnit()) {
            ((BaseActivity) (getActivity())).alert("当开启多单位时，不能开启序列号");
            return false;
        }
        if (commodityInfo.getMainUnit().isDecimal()) {
            ((BaseActivity) (getActivity())).alert("当单位允许小数时，不能开启序列号");
            return false;
        }
        if (tmpJsonArray != null) {
            if (hasNegativeStock(tmpJsonArray)) {//判断商品是否有负库存
                ((BaseActivity) (getActivity())).alert("当前商品有负库存，不能开启序列号");
                return false;
            }
        }

        return true;
    }

    /**
     * Any entry whose ProductCount is below 0 returns true at once; entries that fail to parse are
     * skipped, and a null array gives false.
     */
    private boolean hasNegativeStock(JSONArray warehouseInitStockArray) {
        if (warehouseInitStockArray != null) {
            JSONObject jsonObject = null;
            for (int i = 0; i < warehouseInitStockArray.length(); i++) {
                try {
                    jsonObject = warehouseInitStockArray.getJSONObject(i);
                    double initStock = jsonObject.getDouble("ProductCount");
                    if (initStock < 0) {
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
     * 序列号开关状态
     *
     * @return 是否开启
     */
    private boolean isSnSwitchOn() {
        // Reads the switch widget, not the entity's snManage, so it reflects what the user sees.
        return snSwitch.getSwitchState();
    }

    //相关商品
    @Override
    protected void onClickRelative() {
        if (!BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
            return;
        }
        String ProductId;
        // Before any change the product id is sent alongside the list; after applyRelativeResult
        // has run it is replaced by an empty string.
        if (relativeProductChanged)//用户调整了相关商品
            ProductId = "";
        else
            ProductId = commodityInfo.getCommodityId();

        OrderProductRelativeActivity.launchActivityForEdit(this, RELATIVE_REQUEST_CODE, commodityInfo.getRelativeProductEntities(), ProductId);
    }

    /**
     * Shows the entity's related-product count followed by "个商品".
     */
    public void notifyRelativeDataChanged() {
        ((SelectView) rootView.findViewById(R.id.sv_relative)).setText(commodityInfo.getRelateProductCount() + "个商品");
    }

    private void applyRelativeResult(Intent intent) {
        if (intent != null) {
            // The flag is set whenever the screen returns an intent, even if the list is
            // unchanged; the count is refreshed even after a cancel.
            relativeProductChanged = true;  //相关商品发生改变后，此标志置为true
            commodityInfo.setRelativeProductEntities((ArrayList) intent.getSerializableExtra("ProductList"));
        }
        notifyRelativeDataChanged();
    }

    /**
     * 是否上架
     */
    private void initShelfSwitch() {
        shelfSwitch = (SwitchView) rootView.findViewById(R.id.swv_shelf);
        shelfSwitch.setOnSwitchToggleListener(view -> onShelfToggle(view));
        // New products in online mode start shelved; edit and copy take their state later from
        // refreshShelfSwitch.
        if (BusiUtil.isOnlinePattern() && isAdd()) {
            shelfSwitch.setSwitchState(true);
            commodityInfo.setShelf(1);
        }
    }

    private void onShelfToggle(View view) {
        // Shelving is an online-only action, so compatible mode refuses every toggle.
        if (!BusiUtil.isOnlinePattern()) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
            return;
        }
        // A false state means the user is shelving. A stopped product (productState 0) cannot be
        // shelved, while unshelving is always accepted.
        if (shelfSwitch.getSwitchState() == false) {

            // 若商品为停用状态，则不可被上架
            if (commodityInfo.getProductState() == 0) {
                AndroidUtil.showToastMessage(getActivity(), "商品停用不可上架", 0);
            } else {
                shelfSwitch.setSwitchState(!shelfSwitch.getSwitchState());
                commodityInfo.setShelf(1);
            }
        } else {
            shelfSwitch.setSwitchState(!shelfSwitch.getSwitchState());
            commodityInfo.setShelf(0);
        }
    }

    private void refreshShelfSwitch() { //UI刷新
        // Only shelf value 1 turns the switch on; any other value shows it off.
        shelfSwitch.setSwitchState(commodityInfo.getShelf() == 1);
    }

    private void initRemarkEdit() {
        // summaryText belongs to the base class; its watcher keeps the entity's remark equal to
        // the field text on each change.
        summaryText = (EditText) rootView.findViewById(R.id.tv_remark);

        summaryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                commodityInfo.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void refreshRemarkText() {
        summaryText.setText(commodityInfo.getRemark());
    }

    private void initStateSwitch() {
        stateSwitch = (SwitchView) rootView.findViewById(R.id.swv_state);
        stateSwitch.setOnSwitchToggleListener(view -> onStateToggle(view));
    }

    private void onStateToggle(View v) {
        //权限校验
        if (!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_STOP)) {
            AndroidUtil.showToastMessage(getActivity(), "对不起,您无权进行该操作.", 1);
            return;
        }
        // A true state means the product is enabled and the user is stopping it; compatible mode
        // refuses this when editing or when the product is shelved.
        if (stateSwitch.getSwitchState() == true) {
            if (!BusiUtil.isOnlinePattern() && isEdit()) {
                AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，不能进行该操作", 1);
                return;
            }
            if (!BusiUtil.isOnlinePattern() && commodityInfo.getShelf() == 1) {
                AndroidUtil.showToastMessage(getActivity(), "该商品已上架，兼容模式下无法进行该操作", 1);
                return;
            }
            // A referenced product asks for confirmation first, since stopping it also stops the
            // packages, offers and templates that include it; onStopConfirm then stops and
            // unshelves it.
            if (commodityInfo.getProductIsRef()) { // 已被引用
                ((OrderCommodityInfoActivity) getActivity()).confirm(
                        "停用该商品将使包含该商品的商品套餐/特价/模板也被停用，您确认停用该商品吗？",
                        "确认停用", "取消",
                        (dialog, which) -> onStopConfirm(dialog, which), (dialog, which) -> onStopCancel(dialog, which));
            } else {
                // An unreferenced product stops at once, and only online mode unshelves it as
                // well.
                commodityInfo.setProductState(0);
                stateSwitch.setSwitchState(false);

                if (BusiUtil.isOnlinePattern()) {
                    shelfSwitch.setSwitchState(false);
                    commodityInfo.setShelf(0);
                }
            }
        } else {
            // Re-enabling always succeeds and, in online mode, also shelves the product again.
            commodityInfo.setProductState(1);
            stateSwitch.setSwitchState(true);

            if (BusiUtil.isOnlinePattern()) {
                shelfSwitch.setSwitchState(true);
                commodityInfo.setShelf(1);
            }
        }
    }

    /**
     * Unlike the direct path in onStateToggle, a confirmed stop unshelves the product in every
     * mode.
     */
    private void onStopConfirm(DialogInterface dialog, int which) {
        commodityInfo.setProductState(0);
        shelfSwitch.setSwitchState(false);
        commodityInfo.setShelf(0);
        stateSwitch.setSwitchState(false);
    }

    private static void onStopCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void refreshStateSwitch() {
        // productState 1 means enabled and turns the switch on; 0 means stopped.
        stateSwitch.setSwitchState(commodityInfo.getProductState() == 1);
    }

    private void refreshSnView() {
        // For a serial-numbered product the entry is shown with "已填写" when serial numbers exist or
        // "无" when none do; otherwise entry and switch are both turned off.
        if (commodityInfo.getSnManage() == 1) {
            sn.setVisibility(View.VISIBLE);
            snSwitch.setSwitchState(true);
            if (commodityInfo.isHasSn()) { //是否有序列号
                sn.setText("已填写");
            } else {
                sn.setText("无");
            }
        } else {
            sn.setVisibility(View.GONE);
            snSwitch.setSwitchState(false);
        }
    }

    public void notifyInitStockDataChanged() {
        double initStockSum = 0;
        JSONArray initAndStockArray;
        // Add mode always uses getInitAndStockArray; edit and copy use it only after the
        // initial-stock screen has returned, and before that the detail array loaded with the
        // product.
        if (mode == 0) {
            initAndStockArray = commodityInfo.getInitAndStockArray();
        } else {// 编辑时初始库存和库存数量被分开了
            if (initStockEdited)
                initAndStockArray = commodityInfo.getInitAndStockArray();
            else
                initAndStockArray = commodityInfo.getInitAndStockArrayForDetail();
        }
        if (initAndStockArray != null && initAndStockArray.length() != 0) {
            int len = initAndStockArray.length();

            JSONObject jsonObject;
            double stock;
            double initPrice;
            double initAmount;
            for (int i = 0; i < len; i++) {
                try {
                    jsonObject = initAndStockArray.getJSONObject(i);
                    StringUtil.getValueFromJSON(jsonObject, "IsStop");

                    // Missing or blank values count as 0, so entries with no InitStock add
                    // nothing; [3, 2.5] gives a sum of 5.5.
                    stock = StringUtil.strToDouble(StringUtil.getValueFromJSON(jsonObject, "InitStock"));
                    initStockSum = DoubleUtil.add(initStockSum, stock);

                    initPrice = StringUtil.strToDouble(StringUtil.getValueFromJSON(jsonObject, "InitPrice"));
                    initAmount = StringUtil.strToDouble(StringUtil.getValueFromJSON(jsonObject, "InitAmt"));

                    if (stock == 0 && initPrice == 0) {
                        if (initAmount > 0) {
                        } else if (initAmount == 0) {
                        } else {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A zero sum shows empty text; anything else is formatted with the user's count decimal
        // digits, so 5.5 with two digits shows as 5.50.
        String initStockText = initStockSum != 0 ? StringUtil.formatCount("" + initStockSum, UserLoginInfo.getInstances().getCountDecimalDigits()) : "";
        initStock.setText(initStockText);
    }

    /**
     * 刷新存货预警，如果填写了数值显示为填写预警值的范围，没有填写显示为无范围
     */
    private void refreshStockWarnText() {
        String stockWarnText = "";
        String lowerText = "";
        String highText = "";

        double lower = 0;
        double high = 0;

        JSONArray stockWarnArray = commodityInfo.getStockWarnArray();
        if (stockWarnArray != null && stockWarnArray.length() > 0) {
            // When every warehouse shares one range, entry 0's values are formatted with the count
            // decimal digits and shown as "lower~high", for example "10~100"; if both parse to 0
            // the text stays empty.
            if (allStockWarnSame) {
                try {
                    JSONObject tmpObj = stockWarnArray.getJSONObject(0);
                    if (StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(tmpObj, "LowerStock"))) {
                        lowerText = StringUtil.formatCount(StringUtil.getValueFromJSON(tmpObj, "LowerStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
                        lower = StringUtil.strToDouble(lowerText);
                    } else
                        lowerText = StringUtil.replaceNullStr("");
                    if (StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(tmpObj, "HighStock"))) {
                        highText = StringUtil.formatCount(StringUtil.getValueFromJSON(tmpObj, "HighStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
                        high = StringUtil.strToDouble(highText);
                    } else
                        highText = StringUtil.replaceNullStr("");

                    if (lower != 0 || high != 0)
                        stockWarnText = lowerText + "~" + highText;
                    else
                        stockWarnText = "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With differing ranges only "已填写" appears, and only when some warehouse has a
                // non-zero bound.
                if (hasStockWarnValue()) {
                    stockWarnText = "已填写";
                } else {
                    stockWarnText = "";
                }
            }
        }
        stockWarn.setText(stockWarnText);
    }

    /**
     * Returns true at the first entry with a non-zero LowerStock or HighStock; a null or empty
     * array, or only zero bounds, gives false.
     */
    private boolean hasStockWarnValue() {
        JSONArray stockWarnArray = commodityInfo.getStockWarnArray();
        if (stockWarnArray != null && stockWarnArray.length() > 0) {
            JSONObject tmpObj = null;
            int len = stockWarnArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    tmpObj = stockWarnArray.getJSONObject(i);
                    if (StringUtil.strToDouble(StringUtil.getValueFromJSON(tmpObj, "LowerStock")).doubleValue() != 0)
                        return true;
                    if (StringUtil.strToDouble(StringUtil.getValueFromJSON(tmpObj, "HighStock")).doubleValue() != 0)
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
