/*
 * Edits one commodity record that the hosting OrderCommodityInfoActivity owns and hands over as
 * commodityInfo, covering photos, barcodes, unit, class, specification, description, labels,
 * price, stock, serial numbers, related products, shelf and state. loadActivityState must run
 * before initViews, because the views are bound to the entity and the mode it picks. Taps either
 * change commodityInfo at once or start a child screen with one of the request codes below.
 * onActivityResult sends each result to an apply method, which writes the returned extras into
 * commodityInfo and refreshes the matching view. notifyUIDateChanged repaints every section from
 * the entity when an edited or copied record is shown. Photos come through the TakePhoto library,
 * and its permission wait is resumed in onRequestPermissionsResult.
 */
package com.obbedor.wise.seller.order.product.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.PinYin;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.wise.seller.activity.common.RichEditorActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.ImageHelper;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import com.obbedor.wise.seller.order.product.OrderProductRelativeActivity;
import com.obbedor.wise.seller.order.product.OrderProductSpecificationActivity;
import com.obbedor.wise.seller.order.product.OrderProductUnitActivity;
import com.obbedor.wise.seller.order.product.adapter.OrderCommodityEditImageAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCommodityEditFragment extends OrderCommodityBaseFragment implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener{
    /**
     * Request codes that tell onActivityResult which child screen a result comes from. Each value
     * has to differ from every other code here, including INTENT_TO_SELECT_WAREHOUSE (13) further
     * down, or two screens' results would land in the same branch.
     */
    public static final int UNIT_REQUEST_CODE = 1;
    public static final int SCAN_BARCODE_REQUEST_CODE = 2;
    public static final int INPUT_BARCODE_REQUEST_CODE = 3;
    public static final int CLASS_REQUEST_CODE = 4;
    public static final int SPECIFICATION_REQUEST_CODE = 5;
    public static final int DESCRIPTION_REQUEST_CODE = 6;
    public static final int PRICE_REQUEST_CODE = 7;
    public static final int INIT_REQUEST_CODE = 8;
    public static final int SN_REQUEST_CODE = 9;
    public static final int RELATIVE_REQUEST_CODE = 10;
    public static final int STOCKWARN_REQUEST_CODE = 11;
    /**
     * The preview screen returns the index of the image chosen as main as its result code, not as
     * an extra; setMainImage reads it that way.
     */
    public static final int PREVIEW_REQUEST_CODE = 12;

    private GridView imageGridView;
    private RelativeLayout selectPhotoLayout;
    private OrderCommodityEditImageAdapter imageAdapter;
    private ImageHelper imageHelper;
    private SelectView unitView;
    private SelectView classView;
    private SelectView specificationView;
    private ImageView newLabelView;
    private ImageView recommendLabelView;
    private ImageView hotLabelView;
    private SwitchView shelfSwitch;
    private SwitchView stateSwitch;
    /**
     * Edit mode: 0 is add, 1 is edit and 3 is copy, as tested by isAdd, isEdit and isCopy.
     * loadActivityState sets it from the activity and forces 3 when the fragment is opened with
     * IsCopyAdd.
     */
    private int mode;
    /**
     * Popup panel for choosing a photo source. It is built once by selectPhoto and reused.
     * popupAttached records whether it is currently added to the window manager, so it is added at
     * most once and removed in onDestroyView.
     */
    private View popupView;
    private boolean popupAttached;
    /**
     * Stock-warning settings kept between visits to the stock-warning screen. The flag is sent
     * back to that screen, and both values are replaced only when it returns a result.
     */
    private boolean allStockWarnSame = true;
    private JSONArray stockWarnArray = null;
    private FormEditText nameEdit;
    /**
     * Bill number from handleQueryBillNoByType. While it is empty, buildCommodityNo rebuilds the
     * existing commodityNo instead of filling in the bill number's placeholder.
     */
    private String billNo = "";
    private String commodityNo = "";
    /**
     * Last barcode that led to a product lookup. The scan path and the focus-loss path both skip
     * the lookup when the barcode equals this value, so the same code is not queried twice in a
     * row.
     */
    private String lastQueriedBarcode;
    private String productId;

    public static final int INTENT_TO_SELECT_WAREHOUSE = 13;
    /**
     * Becomes true once the related-product screen has returned a list. From then on
     * onClickRelativeProduct passes an empty product id along with the local list.
     */
    private boolean relativeProductChanged = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is assigned before loadActivityState and initViews, because the bind and show
        // helpers find their widgets through rootView.
        rootView = inflater.inflate(R.layout.fragment_order_commodity_edit, container, false);
        // Sets mode and commodityInfo. initViews depends on both: bindImageViews hands the
        // entity's image list to the adapter, and the add/edit checks read mode.
        loadActivityState();
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The TakePhoto helper gets the saved state before super.onCreate, so a capture that was
        // in progress when the fragment was recreated can still deliver its result.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The popup is added straight to the WindowManager rather than to the fragment's layout,
        // so it has to be removed by hand here. Otherwise it would stay on the activity's window
        // after this view is gone.
        if (popupAttached) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).removeView(popupView);
            popupAttached = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to TakePhoto first, so camera and gallery results reach takeSuccess or
        // takeFail. The request-code branches below then handle this fragment's own screens.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        if(requestCode == UNIT_REQUEST_CODE){
            // Result code 1 carries a full unit setup, including vice units and ratios. Result
            // code 2 carries only a renamed main unit or a deletion flag, and those change just
            // the main unit's name and id.
            if(resultCode == 1){
                applyUnitResult(data);
            }else if(resultCode == 2){
                UnitEntity mainUnit = commodityInfo.getMainUnit();
                if(data.hasExtra("unitName")){
                    unitView.setText(data.getStringExtra("unitName"));
                    mainUnit.setUnitName(data.getStringExtra("unitName"));
                }
                // A deletion clears the main unit's id and name. It runs after the rename, so a
                // result carrying both extras ends with an empty unit.
                if(data.hasExtra("IsDelUnit")){
                    mainUnit.setUnitId("");
                    mainUnit.setUnitName("");
                    unitView.setText("");
                }
            }
        }else if(requestCode == SCAN_BARCODE_REQUEST_CODE){
            applyScanResult(data);
        }else if(requestCode == INPUT_BARCODE_REQUEST_CODE){
            applyUnitJsonBarcodes(data);
        }else if(requestCode == CLASS_REQUEST_CODE && resultCode == 1){
            applyClassResult(data);
        }else if(requestCode == SPECIFICATION_REQUEST_CODE && resultCode == OrderProductSpecificationActivity.SAVE_RESULT_CODE){
            applySpecificationResult(data);
        }else if(requestCode == DESCRIPTION_REQUEST_CODE){
            applyDescriptionResult(data);
        }else if(requestCode == RELATIVE_REQUEST_CODE){
            applyRelativeResult(data);
        }else if(requestCode == PREVIEW_REQUEST_CODE && data != null){
            setMainImage(resultCode);
        }else if(requestCode == PRICE_REQUEST_CODE){
            applyPriceResult(data);
        }else if(requestCode == INIT_REQUEST_CODE){
            applyInitStockResult(data);
        }else if(requestCode == STOCKWARN_REQUEST_CODE){
            applyStockWarnResult(data);
        }else if(requestCode == INTENT_TO_SELECT_WAREHOUSE && resultCode == 1 && data.hasExtra("SNWarehouseList")){
            try {
                snWarehouseList = new JSONArray(data.getStringExtra("SNWarehouseList"));
                commodityInfo.setSnWarehouseArray(snWarehouseList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // super.onActivityResult runs last, so this fragment's branches have already updated
        // commodityInfo before the base class sees the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_barcode_scan:
                onClickScanBarcode();
                break;
            case R.id.item_unit:
                openUnitEdit();
                break;
            case R.id.sv_class:
                onClickClass();
                break;
            case R.id.sv_specification:
                onClickSpecification();
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadActivityState() {
        // The mode and the entity both come from the hosting activity. The cast means this
        // fragment only works inside OrderCommodityInfoActivity.
        mode = ((OrderCommodityInfoActivity)getActivity()).getMode();
        if(getArguments()!=null&&getArguments().getBoolean("IsCopyAdd",false)){
            mode = 3;
        }
        commodityInfo = ((OrderCommodityInfoActivity)getActivity()).getCommodityInfoEntity();
        // For a new record, or when the activity's save type is 2, the activity is asked to query
        // the product and then the default class. The answers come back through
        // handleQueryBillNoByType and handleOnQueryDefaultClassOnSuccess.
        if(isAdd()||((OrderCommodityInfoActivity)getActivity()).getSaveType() == 2){
            ((OrderCommodityInfoActivity)getActivity()).queryProductAfterThenQueryDefaultClass();
        }
    }

    @Override
    protected void initViews(final View contentView) {
        // The base initViews runs first. The overridden hooks in this class (initUnitView,
        // initClassView, initLabelViews, initBarcodeView, initSnSwitch) bind their own widgets,
        // and the helpers below expect those widgets to be bound.
        super.initViews(contentView);
        bindImageViews(contentView);
        bindSpecificationView(contentView);
        initShelfSwitch();
        initNameEdit();
        initRemarkEdit();
        initStateSwitch();
        // The serial-number switch row is hidden for users whose login info has serial numbers
        // turned off.
        if(!UserLoginInfo.getInstances().getIsOpenSN()){
            contentView.findViewById(R.id.swv_sn).setVisibility(View.GONE);
        }
        // When not in online pattern and the save type is 2, label and shelf are reset. This
        // happens before the UI is filled, so the cleared values are what the user sees.
        if(!BusiUtil.isOnlinePattern()&&((OrderCommodityInfoActivity)getActivity()).getSaveType() == 2) {
            commodityInfo.setProductLabel("");
            commodityInfo.setShelf(0);
        }
        // Only an edited or copied record has existing data to show. A new record keeps whatever
        // defaults the helpers above have set, such as the shelf switch turned on in online
        // pattern.
        if(isEdit()||isCopy())
            notifyUIDateChanged();

        contentView.findViewById(R.id.tv_single_unit_barcode_value).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A product lookup runs when the barcode field loses focus with text in it, but
                // only while name, unit name and specification are all still empty, so data the
                // user has already typed is never replaced by a lookup result.
                if(!hasFocus){
                    if(StringUtil.isStringNotEmpty(((EditText)contentView.findViewById(R.id.tv_single_unit_barcode_value)).getText().toString())){
                        if(StringUtil.isStringEmpty(commodityInfo.getCommodityName()) && StringUtil.isStringEmpty(commodityInfo.getMainUnit().getUnitName())
                        && StringUtil.isStringEmpty(commodityInfo.getSpecificationInfo().getProductSpecification())){
                            // The lookup is skipped when this barcode is the one last queried. The
                            // query itself uses the barcode stored on the main unit, and that same
                            // value is what gets remembered.
                            if(StringUtil.isStringEmpty(lastQueriedBarcode)||!lastQueriedBarcode.equals(((EditText)contentView.findViewById(R.id.tv_single_unit_barcode_value)).getText().toString() )){
                                try {
                                    new CommonBusiness((OrderCommodityInfoActivity)getActivity()).queryProductByBarcode(commodityInfo.getMainUnit().getBarcode());
                                    lastQueriedBarcode = commodityInfo.getMainUnit().getBarcode();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }

                }
            }
        });
    }

    /**
     * Repaints every section from commodityInfo. It is called after initViews for edit and copy,
     * and it is public so the activity can call it after it replaces or reloads the entity.
     */
    public void notifyUIDateChanged() {
        notifyImageDataChanged();
        refreshBarcodeViews();
        showCommodityName();
        showClassName();
        showUnitText();
        showSpecificationText();
        notifyDescriptionDataChanged();
        refreshLabelImages();
        showShelfState();
        notifyRelativeDataChanged();
        showRemark();
        showProductState();
        showSnState();
    }

    private String getClassType(){
        // Copy mode gives an empty class type, so the screens started by onClickInitStock and
        // onClickStockWarn get an empty classType in that mode.
        return isAdd() ? "AddMerchandise" : (
                isEdit() ? "EditMerchandise":""
        );
    }

    public boolean isAdd() {
        return mode==0;
    }

    public boolean isEdit() {
        return mode==1;
    }

    public boolean isCopy() {
        return mode==3;
    }

    public void setProductInfo(OrderCommodityInfoEntity commodityInfoEntity) {
        // Only replaces the reference. Views bound earlier, such as the image adapter that holds
        // the old image list, are not rebound here.
        this.commodityInfo = commodityInfoEntity;
    }

    private void initNameEdit(){
        nameEdit = (FormEditText) rootView.findViewById(R.id.et_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the name into the entity, so save code reads the current
                // text without querying the view. setText in showCommodityName also fires this
                // watcher, which writes the same value back.
                commodityInfo.setCommodityName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void showCommodityName(){
        nameEdit.setText(commodityInfo.getCommodityName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a permission dialog, PermissionManager maps the grant results to a type, and
        // handlePermissionsResult resumes the photo call saved in invokeParam by invoke.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(getActivity(), type, invokeParam, this);
    }

    private void bindImageViews(View v){
        imageGridView = (GridView)v.findViewById(R.id.gv_image);
        selectPhotoLayout = (RelativeLayout)v.findViewById(R.id.rl_select_photo);
        // The adapter gets the entity's own image list, so adding to commodityInfo.getImages()
        // followed by notifyDataSetChanged is enough to show new photos.
        imageAdapter = new OrderCommodityEditImageAdapter(this,commodityInfo.getImages());
        imageGridView.setAdapter(imageAdapter);
        selectPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                selectPhoto();
            }
        });
        // The image helper keeps the count of selected images, which notifyImageDataChanged
        // updates, and it starts the camera or gallery call in selectPhoto.
        imageHelper = ImageHelper.of();
    }

    private TakePhoto takePhoto;
    private InvokeParam invokeParam;

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Created lazily because onCreate, onSaveInstanceState, onActivityResult and the popup
            // buttons can each be the first caller. Binding through TakePhotoInvocationHandler
            // routes permission checks to invoke on this fragment.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        for (TImage image : result.getImages()) {
            // Only images that have a compressed path are added. Each one is uploaded through the
            // activity, and the entity keeps what uploadImage returns together with the local
            // path.
            if (StringUtil.isStringNotEmpty(image.getCompressPath())) {
                OrderProductImageEntity orderProductImageEntity = new OrderProductImageEntity(((OrderCommodityInfoActivity)getActivity()).uploadImage(image.getCompressPath()), image.getCompressPath());
                commodityInfo.getImages().add(orderProductImageEntity);
            }
        }
        notifyImageDataChanged();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Images that arrive with a failure are handled the same way as in takeSuccess: those with
        // a compressed path are uploaded and appended.
        for (TImage image : result.getImages()) {
            if (StringUtil.isStringNotEmpty(image.getCompressPath())) {
                OrderProductImageEntity orderProductImageEntity = new OrderProductImageEntity(((OrderCommodityInfoActivity)getActivity()).uploadImage(image.getCompressPath()), image.getCompressPath());
                commodityInfo.getImages().add(orderProductImageEntity);
            }
        }
        notifyImageDataChanged();
    }

    @Override
    public void takeCancel() {
        Log.i(TAG, getResources().getString(R.string.msg_operation_canceled));
    }

    public void notifyImageDataChanged(){
        // The helper's count is updated in every pattern, but the grid and the add-photo
        // placeholder change only in online pattern.
        imageHelper.setSelectedImageNum(commodityInfo.getImages().size());
        if(BusiUtil.isOnlinePattern()) {
            imageAdapter.notifyDataSetChanged();
            if (rootView != null) {
                // With at least one image the grid is shown and the placeholder hidden. With none
                // it is the other way round. The rootView check covers calls made when the view
                // does not exist.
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
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // When a permission still has to be granted, the call is kept so
        // onRequestPermissionsResult can resume it. For other results the type is returned and
        // nothing is stored.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    public void selectPhoto(){
        // The online-pattern flag is read from shared preferences under a key made from the
        // lowercased user id plus APPConstants.IsOnlinePatternKey, defaulting to true. When it is
        // false a toast is shown instead of the picker.
        if(!BusiUtil.getSharedPreferencesValue(getActivity(),UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)){
            AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
        }else {
            // The panel has three buttons: camera, gallery and cancel. Each button hides it first.
            // The boolean passed to getImage picks the gallery when true and the camera when
            // false.
            if (popupView == null) {

                final ContentPad contentPad = new ContentPad(getActivity());
                contentPad.addButton("打开照相机", R.drawable.selector_bg_login_popup_window, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        contentPad.hidden();
                        imageHelper.getImage(false,getTakePhoto());
                    }
                }, R.color.pin_normal);
                contentPad.addButton("从手机相册获取", R.drawable.selector_bg_login_popup_window, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        contentPad.hidden();
                        imageHelper.getImage(true,getTakePhoto());
                    }
                }, R.color.pin_normal);
                contentPad.addButton("取消", R.drawable.selector_bg_login_popup_window, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        contentPad.hidden();
                    }
                }, R.color.pin_normal);
                popupView = contentPad.setupForLogin();
                contentPad.setOutsideTouchEnable(true);
            }
            // A panel already in the window is only made visible again. Otherwise it is added once
            // and popupAttached is set, so later calls take the first branch.
            if (popupAttached)
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        popupView.setVisibility(View.VISIBLE);
                    }
                });
            else
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        WindowManager wmManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        // The panel fills the screen as an application panel, anchored at the
                        // bottom and not focusable, so it takes no key focus from the activity.
                        // The background alpha of 140 out of 255 makes it semi-transparent.
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_APPLICATION_PANEL, LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.RGBA_8888);
                        layoutParams.gravity = Gravity.BOTTOM;
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        popupView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
                        wmManager.addView(popupView,layoutParams);
                        popupAttached = true;
                    }
                });
        }
    }

    private void setMainImage(int position){
        // The result code of the preview screen is used as the index of the new main image. Only 0
        // to 7 are acted on; a cancelled result comes without data and never gets here. Example with
        // [A, B, C] and position 2: C is flagged main, add(0, C) gives [C, A, B, C], and remove(3)
        // drops the old C to leave [C, A, B]. If the position is not below the image count, no
        // image is flagged, every main flag is cleared, and A is inserted and removed again, so
        // the order stays the same.
        if(position>=0&&position<8){
            int index = 0;
            for(int i = 0;i<commodityInfo.getImages().size();i++){
                if(i==position){
                    commodityInfo.getImages().get(i).setMain(true);
                    index = i;
                }else{
                    commodityInfo.getImages().get(i).setMain(false);
                }
            }
            commodityInfo.getImages().add(0,commodityInfo.getImages().get(index));
            commodityInfo.getImages().remove(index+1);
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void openUnitEdit(){
        // The unit screen gets the current units, the multi-unit flag and the serial switch state
        // as 1 or 0.
        OrderProductUnitActivity.launchActivityForEdit(this,UNIT_REQUEST_CODE,commodityInfo.getMainUnit(),commodityInfo.getViceUnits(),isSnSwitchOn()?1:0, commodityInfo.isMultiUnit());
    }

    @Override
    protected void initUnitView(View v) {
        unitView = (SelectView)v.findViewById(R.id.item_unit);
        unitView.setOnClickListener(this);
    }

    private void applyUnitResult(Intent data) {
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        mainUnit.setUnitId(data.getStringExtra("MainUnitId"));
        mainUnit.setUnitName(data.getStringExtra("MainUnitName"));
        // The unit screen sends IsDecimal as an int, where 1 means decimals are allowed. A missing
        // extra counts as 0.
        mainUnit.setDecimal(data.getIntExtra("IsDecimal",0)==1);
        commodityInfo.setMultiUnit(data.getBooleanExtra("IsMultiUnit",false));
        // Vice units are overwritten only when multi-unit is on. A ratio missing from the result
        // defaults to 1. In single-unit mode the old vice-unit values stay in the entity.
        if(commodityInfo.isMultiUnit()){
            UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
            viceUnit1.setUnitId(data.getStringExtra("ViceUnitId1"));
            viceUnit1.setUnitName(data.getStringExtra("ViceUnitName1"));
            viceUnit1.setUnitRatio(data.getDoubleExtra("ViceUnitRatio1",1));
            UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
            viceUnit2.setUnitId(data.getStringExtra("ViceUnitId2"));
            viceUnit2.setUnitName(data.getStringExtra("ViceUnitName2"));
            viceUnit2.setUnitRatio(data.getDoubleExtra("ViceUnitRatio2",1));
            UnitEntity viceUnit3 = commodityInfo.getViceUnit3();
            viceUnit3.setUnitId(data.getStringExtra("ViceUnitId3"));
            viceUnit3.setUnitName(data.getStringExtra("ViceUnitName3"));
            viceUnit3.setUnitRatio(data.getDoubleExtra("ViceUnitRatio3",1));
        }
        unitView.setText(buildUnitText());
        // Multi-unit hides the single barcode row and its divider and shows the multi-unit row.
        // Single-unit does the opposite. refreshBarcodeViews applies the same rule.
        if(commodityInfo.isMultiUnit()) {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.GONE);
            singleUnitView.setVisibility(View.GONE);
            multiUnitView.setVisibility(View.VISIBLE);
        }else{
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            singleUnitView.setVisibility(View.VISIBLE);
            multiUnitView.setVisibility(View.GONE);
        }
    }

    private String buildUnitText(){
        String unitName = "";
        if(commodityInfo.isMultiUnit()){
            String mainUnitName = commodityInfo.getMainUnit().getUnitName();
            String viceUnitName1 = commodityInfo.getViceUnit1().getUnitName();
            String viceUnitName2 = commodityInfo.getViceUnit2().getUnitName();
            String viceUnitName3 = commodityInfo.getViceUnit3().getUnitName();
            // Empty vice names are skipped, while the main name always comes first. Example: main
            // "box", vice1 "pcs", vice2 empty, vice3 "kg" gives "box,pcs,kg".
            unitName = mainUnitName+(TextUtils.isEmpty(viceUnitName1)?"":","+viceUnitName1)
                    +(TextUtils.isEmpty(viceUnitName2)?"":","+viceUnitName2)
                    +(TextUtils.isEmpty(viceUnitName3)?"":","+viceUnitName3);
        }else {
            unitName = commodityInfo.getMainUnit().getUnitName();
        }
        return unitName;
    }

    private void showUnitText(){
        unitView.setText(buildUnitText());
    }

    @Override
    protected void initBarcodeView(View v) {
        super.initBarcodeView(v);
        v.findViewById(R.id.iv_barcode_scan).setOnClickListener(this);
    }

    public void onClickScanBarcode(){
        Intent intent = new Intent(WiseActions.Scan_Action);
        // The scanner is told that a product is being added and is given the prompt text. The code
        // comes back under SCAN_RESULT.
        intent.putExtra("addProduct",true);
        intent.putExtra("ScanHint","请扫描商品 条形码");
        startActivityForResult(intent, SCAN_BARCODE_REQUEST_CODE);
    }

    private void applyScanResult(Intent data){
        if(data!=null){
            String barcode = data.getStringExtra("SCAN_RESULT");
            commodityInfo.getMainUnit().setBarcode(barcode);
            barcodeEdit.setText(barcode);
            // Scanning stores the barcode and fills the field every time. The lookup uses the same
            // rule as the focus listener in initViews: all identifying fields empty and a barcode
            // different from the last one queried.
            if(StringUtil.isStringEmpty(commodityInfo.getCommodityName()) && StringUtil.isStringEmpty(commodityInfo.getMainUnit().getUnitName())
                    && StringUtil.isStringEmpty(commodityInfo.getSpecificationInfo().getProductSpecification())){
                if(StringUtil.isStringEmpty(lastQueriedBarcode)||!lastQueriedBarcode.equals(barcode)){
                    try {
                        new CommonBusiness((OrderCommodityInfoActivity)getActivity()).queryProductByBarcode(commodityInfo.getMainUnit().getBarcode());
                        lastQueriedBarcode = commodityInfo.getMainUnit().getBarcode();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    public void onClickBarcode(){
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
        UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
        UnitEntity viceUnit3 = commodityInfo.getViceUnit3();
        Intent intent = new Intent();
        intent.setAction(WiseActions.BarCodeSave_Action);
        intent.putExtra("tiaoCode", mainUnit.getBarcode());
        intent.putExtra("MainUnitName", mainUnit.getUnitName());
        // Only vice units that are set have their names sent. The full unit JSON goes along only
        // in multi-unit mode, and the product id only when the commodity has one.
        if(!viceUnit1.isEmpty())
            intent.putExtra("ViceUnitName1",viceUnit1.getUnitName());
        if(!viceUnit2.isEmpty())
            intent.putExtra("ViceUnitName2",viceUnit2.getUnitName());
        if(!viceUnit3.isEmpty())
            intent.putExtra("ViceUnitName3",viceUnit3.getUnitName());
        if(commodityInfo.isMultiUnit())
            intent.putExtra("UnitJSONArray",commodityInfo.getUnitsJSONArray().toString());
        if(StringUtil.isStringNotEmpty(commodityInfo.getCommodityId()))
            intent.putExtra("ProductId",commodityInfo.getCommodityId());
        startActivityForResult(intent, INPUT_BARCODE_REQUEST_CODE);
    }

    private void applyUnitJsonBarcodes(Intent data) {
        // The returned array is read by position: index 0 is the main unit, 1 to 3 are vice units
        // 1 to 3.
        if(data!=null&&data.hasExtra("UnitJSONArray")){
            try {
                String jsonStr = data.getStringExtra("UnitJSONArray");
                if(StringUtil.isStringNotEmpty(jsonStr)){
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    commodityInfo.getMainUnit().setBarcode(jsonArray.getJSONObject(0).getString("BarCode"));
                    // The nesting stops at the first empty vice unit. Example: vice1 set, vice2
                    // empty, vice3 set reads only indexes 0 and 1. A shorter array throws, which
                    // is caught, and the remaining barcodes are left as they were.
                    if(!commodityInfo.getViceUnit1().isEmpty()){
                        commodityInfo.getViceUnit1().setBarcode(jsonArray.getJSONObject(1).getString("BarCode"));
                        if(!commodityInfo.getViceUnit2().isEmpty()){
                            commodityInfo.getViceUnit2().setBarcode(jsonArray.getJSONObject(2).getString("BarCode"));
                            if(!commodityInfo.getViceUnit3().isEmpty()){
                                commodityInfo.getViceUnit3().setBarcode(jsonArray.getJSONObject(3).getString("BarCode"));
                            }
                        }
                    }
                }
                // When any barcode is set, the multi-unit row text becomes a single space.
                // refreshBarcodeViews does the same on repaint.
                if (commodityInfo.hasBarcode()) {
                    multiUnitView.setText(" ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshBarcodeViews(){
        if (commodityInfo.isMultiUnit()) {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.GONE);
            singleUnitView.setVisibility(View.GONE);
            multiUnitView.setVisibility(View.VISIBLE);
            if (commodityInfo.hasBarcode()) {
                multiUnitView.setText(" ");
            }
        } else {
            if (rootView != null)
                rootView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            singleUnitView.setVisibility(View.VISIBLE);
            multiUnitView.setVisibility(View.GONE);
            // Only single-unit mode puts a barcode into the edit field. In multi-unit mode the
            // barcodes are edited on the barcode screen.
            barcodeEdit.setText(commodityInfo.getMainUnit().getBarcode());
        }
        if (barcodeEdit.getText().equals("未填写"))
            barcodeEdit.setText("");
    }

    public void onClickClass(){
        Intent intent = new Intent();
        intent.putExtra("ClassId",commodityInfo.getClassId());
        intent.putExtra("ClassName",commodityInfo.getClassName());
        // The class list is opened with ActionType 2 and the add-merchandise class type in every
        // edit mode. The chosen id and name return under ClassId and ClassName.
        intent.putExtra("ActionType",2);
        intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
        intent.setAction(WiseActions.ProductClassList_Action);
        startActivityForResult(intent, CLASS_REQUEST_CODE);
    }


    @Override
    protected void initClassView(View v) {
        classView = (SelectView)v.findViewById(R.id.sv_class);
        classView.setOnClickListener(this);
    }

    private void applyClassResult(Intent data){
        commodityInfo.setClassId(data.getStringExtra("ClassId"));
        commodityInfo.setClassName(data.getStringExtra("ClassName"));
        showClassName();
    }


    public void handleOnQueryDefaultClassOnSuccess(JSONObject jsonResult) {
        try {
            // Only the first entry of the returned list is used. A missing key or an empty list
            // leaves the class unchanged.
            if(jsonResult.has("DefaulstProductClassList")){
                JSONArray dataJsonArray = jsonResult.getJSONArray("DefaulstProductClassList");
                if(dataJsonArray.length()>0){
                    commodityInfo.setClassId(dataJsonArray.getJSONObject(0).getString("ClassId"));
                    commodityInfo.setClassName(dataJsonArray.getJSONObject(0).getString("ClassName"));
                    // The commodity number is rebuilt from the new class name. An empty result
                    // keeps the entity's previous number.
                    commodityNo = buildCommodityNo(commodityInfo.getClassName());
                    if(StringUtil.isStringNotEmpty(commodityNo))
                        commodityInfo.setCommodityNo(commodityNo);
                    classView.setText(commodityInfo.getClassName());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String buildCommodityNo(String className){
        // The prefix comes from PinYin.getFirstPinYin applied to the class name. Once a bill
        // number exists, its "_FL_" placeholder is replaced by the prefix. Example: "SP_FL_001"
        // with prefix "AB" gives "SP_AB_001".
        String pre = PinYin.getFirstPinYin(className);
        String commodityNo = "";
        if(StringUtil.isStringNotEmpty(billNo)){
            commodityNo = billNo.replace("_FL_","_"+pre+"_");
        }else{
            // Without a bill number, a current number that has at least two underscores, the first
            // not at index 0, gets its middle part replaced. Example: "SP_X_001" with prefix "AB"
            // gives "SP_AB_001". Any parts after the third are dropped, so "A_B_C_D" gives
            // "A_AB_C".
            if(this.commodityNo.indexOf("_")>0&&this.commodityNo.indexOf("_")!=this.commodityNo.lastIndexOf("_")){
                String[] commodityNoArray = this.commodityNo.split("_");
                commodityNo = commodityNoArray[0]+"_"+pre+"_"+commodityNoArray[2];
            }else{
                // With no underscore, a leading one, or only one, the current number is returned
                // unchanged.
                commodityNo = this.commodityNo;
            }
        }
        return commodityNo;
    }

    private void showClassName(){
        // Every class change or repaint regenerates the number from the class name, so the
        // commodity number follows the class. requestFocus then moves focus to the class row.
        commodityNo = buildCommodityNo(commodityInfo.getClassName());
        if(StringUtil.isStringNotEmpty(commodityNo))
            commodityInfo.setCommodityNo(commodityNo);
        classView.setText(commodityInfo.getClassName());
        classView.requestFocus();
    }

    public void handleQueryBillNoByType(JSONObject result) throws JSONException {
        billNo = result.getString("BillNo");
        // In copy mode the bill number goes through buildCommodityNo, with the class name as the
        // text the prefix is taken from. In other modes the bill number is used as is.
        commodityNo = isCopy()?buildCommodityNo(commodityInfo.getClassName()):billNo;
        commodityInfo.setCommodityNo(commodityNo);
        // Fetching the bill number is followed by the default-class query, except for save type 2.
        // The default-class handler then calls buildCommodityNo, which by that point sees the
        // billNo set here.
        if(((OrderCommodityInfoActivity)getActivity()).getSaveType() != 2)
            ((OrderCommodityInfoActivity)getActivity()).queryDefaultClass();
    }

    private void bindSpecificationView(View v){
        specificationView = (SelectView)v.findViewById(R.id.sv_specification);
        specificationView.setOnClickListener(this);
    }


    public void onClickSpecification(){
        // An existing specification is sent for editing. A null one opens the screen without data.
        if(commodityInfo.getSpecificationInfo()!=null)
            OrderProductSpecificationActivity.launchActivityForEdit(this,SPECIFICATION_REQUEST_CODE,commodityInfo.getSpecificationInfo());
        else
            OrderProductSpecificationActivity.launchActivityForNoData(this,SPECIFICATION_REQUEST_CODE);
    }

    private void applySpecificationResult(Intent data){
        // A multi-specification result carries the combined text plus five id/name pairs. Any
        // other result keeps only the text.
        if(data.getBooleanExtra("IsMultiSpecification",false)){
            commodityInfo.setSpecificationInfo(new OrderProductSpecificationEntity(
                data.getStringExtra("ProductSpecification"),
                data.getStringExtra("SpecificationId1"),
                data.getStringExtra("SpecificationName1"),
                data.getStringExtra("SpecificationId2"),
                data.getStringExtra("SpecificationName2"),
                data.getStringExtra("SpecificationId3"),
                data.getStringExtra("SpecificationName3"),
                data.getStringExtra("SpecificationId4"),
                data.getStringExtra("SpecificationName4"),
                data.getStringExtra("SpecificationId5"),
                data.getStringExtra("SpecificationName5")
            ));
        }else{
            commodityInfo.setSpecificationInfo(new OrderProductSpecificationEntity(data.getStringExtra("ProductSpecification")));
        }
        showSpecificationText();
    }

    private void showSpecificationText(){
        specificationView.setText(commodityInfo.getSpecificationInfo().toString());
    }

    @Override
    public void onClickProductDescription(){
        if(!BusiUtil.getSharedPreferencesValue(getActivity(),UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)){
            AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
        }else {
            Intent intent = new Intent(getActivity(), RichEditorActivity.class);
            // When editing a saved record (save type 0) whose description has not been loaded
            // locally, the editor gets the product id instead of the text. Otherwise it gets the
            // current description, which may be empty.
            if(this.isEdit()&&((OrderCommodityInfoActivity)getActivity()).getSaveType() == 0&&StringUtil.isStringEmpty(commodityInfo.getDesc())){
                intent.putExtra("ProductId",commodityInfo.getCommodityId());
            }else {
                intent.putExtra("Description", commodityInfo.getDesc());
            }
            startActivityForResult(intent, DESCRIPTION_REQUEST_CODE);
        }
    }

    private void applyDescriptionResult(Intent data){
        if(data!=null&&data.hasExtra("Description")){
            commodityInfo.setDesc(data.getStringExtra("Description"));
        }
        notifyDescriptionDataChanged();
    }

    public void notifyDescriptionDataChanged(){
        // The row only shows whether a description exists, by setting one of two hint texts. The
        // text itself is not displayed.
        if(StringUtil.isStringNotEmpty(commodityInfo.getDesc())){
            ((SelectView)rootView.findViewById(R.id.sv_product_description)).setHint("已填写");
        }else{
            ((SelectView)rootView.findViewById(R.id.sv_product_description)).setHint("未填写");
        }
    }

    public void onClickLabel(View view){
        if(!BusiUtil.getSharedPreferencesValue(getActivity(),UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)){
            AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
        }else {
            // A product has at most one label. Tapping the label that is already set clears it.
            // Tapping another label replaces the current one. refreshLabelImages then redraws all
            // three icons.
            switch (view.getId()) {
                case R.id.iv_label_new:
                    if (commodityInfo.getProductLabel().equals("新品")) {
                        commodityInfo.setProductLabel("");
                    } else {
                        commodityInfo.setProductLabel("新品");
                    }

                    break;
                case R.id.iv_label_recommendation:
                    if (commodityInfo.getProductLabel().equals("推荐")) {
                        commodityInfo.setProductLabel("");
                    } else {
                        commodityInfo.setProductLabel("推荐");
                    }
                    break;
                case R.id.iv_label_hot:
                    if (commodityInfo.getProductLabel().equals("热销")) {
                        commodityInfo.setProductLabel("");
                    } else {
                        commodityInfo.setProductLabel("热销");
                    }
                    break;
                default:
                    break;
            }
            refreshLabelImages();
        }
    }


    @Override
    protected void initLabelViews(View v) {
        newLabelView = (ImageView)v.findViewById(R.id.iv_label_new);
        recommendLabelView = (ImageView)v.findViewById(R.id.iv_label_recommendation);
        hotLabelView = (ImageView)v.findViewById(R.id.iv_label_hot);
        View.OnClickListener onClickListener = new View.OnClickListener(){

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onClickLabel(v);
            }

        };
        newLabelView.setOnClickListener(onClickListener);
        recommendLabelView.setOnClickListener(onClickListener);
        hotLabelView.setOnClickListener(onClickListener);
    }

    private void refreshLabelImages(){
        // All three icons are first reset to unselected, then the one matching the stored label is
        // selected. An empty or unknown label leaves all three unselected.
        newLabelView.setImageResource(R.drawable.order_product_label_new_n);
        recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_n);
        hotLabelView.setImageResource(R.drawable.order_product_label_hot_n);
        if(StringUtil.isStringNotEmpty(commodityInfo.getProductLabel())){
            if(commodityInfo.getProductLabel().equals("新品")) {
                newLabelView.setImageResource(R.drawable.order_product_label_new_s);
            }else if(commodityInfo.getProductLabel().equals("推荐")) {
                recommendLabelView.setImageResource(R.drawable.order_product_label_recommendation_s);
            }else if(commodityInfo.getProductLabel().equals("热销")) {
                hotLabelView.setImageResource(R.drawable.order_product_label_hot_s);
            }
        }
    }

    @Override
    public void onClickInputPrice() {
        // Prices are set per unit, so the price screen opens only after a main unit exists.
        if(commodityInfo.getMainUnit().isEmpty()){
            AndroidUtil.showToastMessage(getActivity(),"请选择单位",Toast.LENGTH_SHORT);
        }else{
            OrderProductPriceActivity.launchActivityForEdit(this, PRICE_REQUEST_CODE, commodityInfo.isMultiUnit(),
                    commodityInfo.getMainUnit(),  commodityInfo.getViceUnit1(), commodityInfo.getViceUnit2(),  commodityInfo.getViceUnit3());
        }
    }

    private void applyPriceResult(Intent data){
        if(data!=null){
            // The price screen returns whole unit objects, which replace the entity's units. This
            // keeps the names, ratios and barcodes that were sent. Vice units are replaced only in
            // multi-unit mode.
            commodityInfo.setMainUnit((UnitEntity)data.getSerializableExtra("MainUnit"));
            if(commodityInfo.isMultiUnit()){
                commodityInfo.setViceUnit1((UnitEntity)data.getSerializableExtra("ViceUnit1"));
                commodityInfo.setViceUnit2((UnitEntity)data.getSerializableExtra("ViceUnit2"));
                commodityInfo.setViceUnit3((UnitEntity)data.getSerializableExtra("ViceUnit3"));
            }
            // The hint changes only when some price is present. Without one, the hint keeps its
            // previous text.
            if(commodityInfo.hasInputPrice()){
                priceHintView.setText("已填写");
            }
        }
    }

    @Override
    protected void onClickInitStock() {
        if(commodityInfo.getMainUnit().isEmpty()){
            AndroidUtil.showToastMessage(getActivity(),"请先选择单位",Toast.LENGTH_SHORT);
        }else {
            Intent intent = new Intent();
            intent.setAction(WiseActions.InputInitialValue_Action);
            // The class type is sent under both "classType" and "ClassType", and the unit's
            // decimal flag is sent as 1 or 0.
            intent.putExtra("classType", getClassType());
            intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
            intent.putExtra("IsDecimal",commodityInfo.getMainUnit().isDecimal()?1:0);
            intent.putExtra("ClassType", getClassType());
            intent.putExtra("snManageSelect", isSnSwitchOn()?1:0);
            try {
                // Only the product id is sent when serials are off, a stock array exists and is
                // not empty, its first entry has no WarehouseName, and the productId field is set.
                // In every other case the serial warehouses, the stock array and the commodity id
                // are sent. A JSON error skips the rest of that block, but the screen still opens.
                if(!isSnSwitchOn()&&commodityInfo.getInitAndStockArray()!= null && commodityInfo.getInitAndStockArray().length()!=0 && !commodityInfo.getInitAndStockArray().getJSONObject(0).has("WarehouseName")
                        && StringUtil.isStringNotEmpty(productId)){
                    intent.putExtra("ProductId",productId);
                }else{
                    if(snWarehouseList!=null)
                        intent.putExtra("SNWarehouseList",snWarehouseList.toString());
                    if(commodityInfo.getInitAndStockArray()!=null)
                        intent.putExtra("WarehouseInitStockArray", commodityInfo.getInitAndStockArray().toString());
                    intent.putExtra("ProductId",commodityInfo.getCommodityId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("IsGuide", false);
            startActivityForResult(intent, INIT_REQUEST_CODE);
        }
    }

    private void applyStockWarnResult(Intent data){
        if(data!=null){
            // A missing flag counts as all warehouses sharing the same warning. The array is
            // parsed twice, once for the entity and once for the local field, so the two hold
            // separate objects.
            allStockWarnSame = data.getBooleanExtra("IsAllStockWarnSame",true);
            try {
                if(data.hasExtra("WarehouseStockWarnArray")){
                    String stockWarnArrayStr = data.getStringExtra("WarehouseStockWarnArray");
                    commodityInfo.setStockWarnArray(new JSONArray(stockWarnArrayStr));
                    stockWarnArray = new JSONArray(stockWarnArrayStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void applyInitStockResult(Intent data){
        if(data!=null){
            try {
                // The initial-stock screen can return both the initial stock and the stock-warning
                // arrays. Each array is updated only when its extra is present.
                if(data.hasExtra("WarehouseInitStockArray")){
                    String initAndStockArrayStr = data.getStringExtra("WarehouseInitStockArray");
                    commodityInfo.setInitAndStockArray(new JSONArray(initAndStockArrayStr));
                }
                if(data.hasExtra("WarehouseStockWarnArray")){
                    String stockWarnArrayStr = data.getStringExtra("WarehouseStockWarnArray");
                    commodityInfo.setStockWarnArray(new JSONArray(stockWarnArrayStr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onClickStockWarn() {
        if(commodityInfo.getMainUnit().isEmpty()){
            AndroidUtil.showToastMessage(getActivity(),"请先选择单位",Toast.LENGTH_SHORT);
        }else {
            Intent intent = new Intent();
            intent.setAction(WiseActions.StockWarnValue_Action);
            intent.putExtra("IsAllStockWarnSame",allStockWarnSame);
            intent.putExtra("classType", getClassType());
            intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
            intent.putExtra("IsDecimal",commodityInfo.getMainUnit().isDecimal()?1:0);
            intent.putExtra("ClassType", getClassType());
            intent.putExtra("IsGuide",false);
            // The warning array is sent only when it has entries. An empty or null array opens the
            // screen without one.
            if(commodityInfo.getStockWarnArray()!=null&&commodityInfo.getStockWarnArray().length()!=0)
                intent.putExtra("WarehouseStockWarnArray",commodityInfo.getStockWarnArray().toString());
            startActivityForResult(intent, STOCKWARN_REQUEST_CODE);
        }
    }

    @Override
    protected void onClickSnManage() {
        // A record that has serials on and is referenced by bills cannot have its serials changed
        // in edit mode, so an alert is shown instead of the warehouse picker.
        if(commodityInfo.getSnManage()==1&&commodityInfo.isRefByBills()&&isEdit()){
            ((BaseActivity)getActivity()).alert("该序列号商品被单据引用，无法补录/修改序列号\n若您的序列号有误，建议通过盘点功能修正。");
        }else {
            Intent intent = new Intent();
            intent.setAction(WiseActions.WarehouseSelectList_Action);
            intent.putExtra("ProductId", commodityInfo.getCommodityId());
            intent.putExtra("IsReferenced", commodityInfo.isRefByBills());
            if (snWarehouseList != null)
                intent.putExtra("SNWarehouseList", snWarehouseList.toString());
            intent.putExtra("UnitName", commodityInfo.getMainUnit().getUnitName());
            intent.putExtra("ClassType", getClassType());
            intent.putExtra("IsSNMerchandise", commodityInfo.getSnManage() == 1);
            // The initial stock array is sent when it exists. Without it, an existing serial
            // warehouse list comes with an empty "[]" array. With neither, no stock extra is sent.
            if (initStockArray != null) {
                intent.putExtra("WarehouseInitStockArray", initStockArray.toString());
            } else if (snWarehouseList != null) {
                intent.putExtra("WarehouseInitStockArray", "[]");
            }
            if (initCountArray != null)
                intent.putExtra("InitCount", initCountArray.toString());
            startActivityForResult(intent, INTENT_TO_SELECT_WAREHOUSE);
        }
    }

    @Override
    protected void initSnSwitch(View v) {
        super.initSnSwitch(v);
        snSwitch.setOnSwitchToggleListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The switch state does not flip on tap. It changes only through setSwitchState at
                // the end of a branch whose checks have all passed.
                if(!snSwitch.getSwitchState()){
                    // Checks for turning serials on, in order: no multi-unit, no decimal main
                    // unit, no unfinished bills, and stock that StringUtil.isInteger accepts. The
                    // first failing check shows its message and the switch stays off.
                    if(commodityInfo.isMultiUnit()){
                        ((BaseActivity)getActivity()).alert("商品开启了多单位，无法开启序列号");
                    }else if(commodityInfo.getMainUnit().isDecimal()){
                        AndroidUtil.showToastMessage(getActivity(),"商品单位支持小数，无法开启序列号",Toast.LENGTH_LONG);
                    }else if(hasUnfinishedBills){
                        AndroidUtil.showToastMessage(getActivity(),"该商品存在未处理完成的待出入库单据，无法启用序列号",Toast.LENGTH_LONG);
                    }else if(!isStockIntegral()){
                        AndroidUtil.showToastMessage(getActivity(),"该商品当前库存不为整数，无法启用序列号",Toast.LENGTH_LONG);
                    }else{
                        enableSnManage();
                        snSwitch.setSwitchState(true);
                        commodityInfo.setSnManage(1);
                    }
                }else{
                    // Turning serials off is refused in edit mode outside online pattern, and when
                    // the record already uses serials and is referenced by bills.
                    if(!BusiUtil.isOnlinePattern() && isEdit()){
                        AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，不能进行该操作",Toast.LENGTH_LONG);
                    }else if(commodityInfo.getSnManage()==1&&commodityInfo.isRefByBills()){
                        ((BaseActivity)getActivity()).alert("该序列号商品已被业务单据引用，不允许关闭序列号");
                    }else{
                        disableSnManage();
                        snSwitch.setSwitchState(false);
                        commodityInfo.setSnManage(0);
                    }
                }
            }
        });
    }

    private void enableSnManage(){
        // In edit mode the server is asked whether the product belongs to a product package, and
        // the answer is handled elsewhere. In other modes isCanOpenSn(null) repeats the unit
        // checks, and when they pass the serial row is shown and clicked.
        if(isEdit()){
            try {
                new SaleAndStorageBusiness((OrderCommodityInfoActivity)getActivity()).ifProductAsProductPackageMember(commodityInfo.getCommodityId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(isCanOpenSn(null)) {
            snMsgView.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.sn_msg).setVisibility(View.VISIBLE);
            snMsgView.performClick();
        }
        // The serial row is hidden again when the user lacks the initial-stock permission on menu
        // "140101". This runs after either branch above.
        if(!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_INIT_STOCK)) {
            snMsgView.setVisibility(View.GONE);
            getActivity().findViewById(R.id.sn_msg).setVisibility(View.GONE);
        }
    }

    private void disableSnManage(){
        snMsgView.setVisibility(View.GONE);
        // Clears the static serial array on BaseActivity, which every screen that reads it shares.
        BaseActivity.snJSONArray = null;
    }

    private boolean isStockIntegral(){
        try {
            // The initial stock array is checked when it exists, otherwise the initial count
            // array. Each entry's InitStock and ProductCount must both pass StringUtil.isInteger.
            // With neither array the answer is true. A JSON error ends the check and also returns
            // true.
            if(initStockArray!=null){
                for(int i = 0;i<initStockArray.length();i++){
                    JSONObject initStockObj = initStockArray.getJSONObject(i);
                    if(!StringUtil.isInteger(initStockObj.getDouble("InitStock"))||!StringUtil.isInteger(initStockObj.getDouble("ProductCount"))){
                        return false;
                    }
                }
            }else if(initCountArray!=null){
                for(int i = 0;i<initCountArray.length();i++){
                    JSONObject initStockObj = initCountArray.getJSONObject(i);
                    if(!StringUtil.isInteger(initStockObj.getDouble("InitStock"))||!StringUtil.isInteger(initStockObj.getDouble("ProductCount"))){
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
           e.printStackTrace();
        }
        return true;
    }

    public boolean isCanOpenSn(JSONArray currentStockJsonArray){
        // The first failing rule raises an alert and the result is false. A null stock array skips
        // the negative-stock rule.
        boolean ret = true;
        if(commodityInfo.isMultiUnit()){
            ((BaseActivity)getActivity()).alert("当开启多单位时，不能开启序列号");
            ret = false;
        }else if(commodityInfo.getMainUnit().isDecimal()){
            ((BaseActivity)getActivity()).alert("当单位允许小数时，不能开启序列号");
            ret = false;
        }else if(currentStockJsonArray!=null&&hasNegativeStock(currentStockJsonArray)){
            ((BaseActivity)getActivity()).alert("当前商品有负库存，不能开启序列号");
            ret = false;
        }
        return ret;
    }

    private boolean hasNegativeStock(JSONArray currentStockJsonArray){
        boolean ret = false;
        // Returns true at the first entry whose ProductCount is below zero. Example: counts [5,
        // -1, 2] give true at index 1. An entry that fails to parse is skipped and the loop goes
        // on.
        if(currentStockJsonArray !=null){
            for(int i = 0;i< currentStockJsonArray.length();i++){
                try {
                    if(currentStockJsonArray.getJSONObject(i).getDouble("ProductCount")<0){
                        ret = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    private boolean isSnSwitchOn(){
        return snSwitch.getSwitchState();
    }

    @Override
    protected void onClickRelativeProduct() {
        if(!BusiUtil.getSharedPreferencesValue(getActivity(),UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)){
            AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
        }else {
            // Until a related-product result has come back, the commodity id is passed with the
            // list. After one has, an empty id is passed, so the local list is the only input.
            OrderProductRelativeActivity.launchActivityForEdit(this, RELATIVE_REQUEST_CODE, commodityInfo.getRelativeProductEntities(),relativeProductChanged?"":commodityInfo.getCommodityId());
        }
    }

    public void notifyRelativeDataChanged() {
        ((SelectView)rootView.findViewById(R.id.sv_relative)).setText(commodityInfo.getRelateProductCount()+"个商品");
    }

    private void applyRelativeResult(Intent data){
        if(data!=null){
            // Any non-null result counts as a change, even if the list is the same as before.
            relativeProductChanged = true;
            commodityInfo.setRelativeProductEntities((ArrayList) data.getSerializableExtra("ProductList"));
        }
        notifyRelativeDataChanged();
    }

    private void initShelfSwitch(){
        shelfSwitch = (SwitchView) rootView.findViewById(R.id.swv_shelf);
        shelfSwitch.setOnSwitchToggleListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Outside online pattern the shelf cannot be changed. A disabled product (state 0)
                // cannot be put on the shelf. Taking it off is always allowed in online pattern.
                if(!BusiUtil.isOnlinePattern()) {
                    AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，该功能暂不可用",Toast.LENGTH_SHORT);
                }else if(!shelfSwitch.getSwitchState()){
                    if(commodityInfo.getProductState() == 0){
                        AndroidUtil.showToastMessage(getActivity(),"商品停用不可上架",Toast.LENGTH_SHORT);
                    }else{
                        shelfSwitch.setSwitchState(!shelfSwitch.getSwitchState());
                        commodityInfo.setShelf(1);
                    }
                }else{
                    shelfSwitch.setSwitchState(!shelfSwitch.getSwitchState());
                    commodityInfo.setShelf(0);
                }
            }
        });
        // A new product in online pattern starts on the shelf. Edit and copy modes get their shelf
        // state from showShelfState instead.
        if(BusiUtil.isOnlinePattern()&&isAdd()){
            shelfSwitch.setSwitchState(true);
            commodityInfo.setShelf(1);
        }
    }

    private void showShelfState(){
        shelfSwitch.setSwitchState(commodityInfo.getShelf() == 1);
    }

    private void initRemarkEdit(){
        remarkEdit = (EditText) rootView.findViewById(R.id.tv_remark);
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                commodityInfo.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    private void showRemark(){
        remarkEdit.setText(commodityInfo.getRemark());
    }

    private void initStateSwitch(){
        stateSwitch = (SwitchView) rootView.findViewById(R.id.swv_state);
        stateSwitch.setOnSwitchToggleListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Changing the state needs the stop permission on menu "140101". Without it, a
                // toast is shown and nothing changes.
                if(!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_STOP)){
                    AndroidUtil.showToastMessage(getActivity(),"对不起,您无权进行该操作.",Toast.LENGTH_LONG);
                }else if(stateSwitch.getSwitchState()){
                    // Disabling is refused outside online pattern in edit mode, or when the
                    // product is on the shelf. A referenced product asks for confirmation first,
                    // and only the confirm button applies the change.
                    if(!BusiUtil.isOnlinePattern() && isEdit()) {
                        AndroidUtil.showToastMessage(getActivity(),"当前为兼容模式，不能进行该操作",Toast.LENGTH_LONG);
                    }else if(!BusiUtil.isOnlinePattern() && commodityInfo.getShelf()==1){
                        AndroidUtil.showToastMessage(getActivity(),"该商品已上架，兼容模式下无法进行该操作",Toast.LENGTH_LONG);
                    }else if(commodityInfo.getProductIsRef()){
                        ((OrderCommodityInfoActivity)getActivity()).confirm("停用该商品将使包含该商品的商品套餐/特价/模板也被停用，您确认停用该商品吗？", "确认停用", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // Confirming sets state 0 and takes the product off the shelf in
                                // every pattern. This differs from the unreferenced branch below,
                                // which clears the shelf only in online pattern.
                                commodityInfo.setProductState(0);
                                shelfSwitch.setSwitchState(false);
                                commodityInfo.setShelf(0);
                                stateSwitch.setSwitchState(false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                            }
                        });
                    }else{
                        commodityInfo.setProductState(0);
                        stateSwitch.setSwitchState(false);
                        if(BusiUtil.isOnlinePattern()) {
                            shelfSwitch.setSwitchState(false);
                            commodityInfo.setShelf(0);
                        }
                    }
                }else{
                    // Enabling sets state 1 and, in online pattern, also puts the product back on
                    // the shelf.
                    commodityInfo.setProductState(1);
                    stateSwitch.setSwitchState(true);
                    if(BusiUtil.isOnlinePattern()){
                        shelfSwitch.setSwitchState(true);
                        commodityInfo.setShelf(1);
                    }
                }
            }
        });

    }

    private void showProductState(){
        stateSwitch.setSwitchState(commodityInfo.getProductState() == 1);
    }

    private void showSnState(){
        // The switch and both serial message views follow the entity's snManage value, where 1
        // means on and anything else means off.
        if (commodityInfo.getSnManage() == 1) {
            snMsgView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sn_msg).setVisibility(View.VISIBLE);
            snSwitch.setSwitchState(true);
        }else {
            snMsgView.setVisibility(View.GONE);
            rootView.findViewById(R.id.sn_msg).setVisibility(View.GONE);
            snSwitch.setSwitchState(false);
        }
    }

}
