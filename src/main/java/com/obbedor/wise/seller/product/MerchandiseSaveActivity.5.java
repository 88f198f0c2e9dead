package com.obbedor.wise.seller.product;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.CommonFinishedActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for viewing, adding, editing and copying a product. Every server reply arrives in
 * handle() and is routed by its action name. Image loads report back through the ImageCallback
 * side.
 */
public class MerchandiseSaveActivity extends BaseActivity implements android.view.View.OnClickListener , AsyncImageLoader.ImageCallback {

	/**
	 * These static flags and the unit array outlive any single instance. isAdd decides whether a
	 * successful save records the buried point and may open the finished screen.
	 */
	public static boolean hasEditedInitStock;
	public static boolean isAdd;
	/**
	 * Element 0 is treated as the default unit when the finished screen is filled after an add.
	 */
	public static JSONArray unitJSONArray;
	private JSONArray originalStockArray;
	private JSONArray stockArray;
	private final String firstClickPropertyKey;
	SaleAndStorageBusiness saleAndStorageBusiness;
	List<DropDownView> viewList;
	int currentTabIndex;
	String imageUrl;
	JSONArray classList;//序列号集合
	JSONArray defaultInitStockArray;
	int saveMode;
	Drawable defaultDrawable;
	AsyncImageLoader imageLoader;
	JSONArray detailArray;
	JSONArray warehouseStockWarnArray;
	int selectedPosition;
	private String barCode;
	private String menuId;
	private boolean isBarCodeChanged;
	private boolean hasChanged;
	private TitleBarView titleBar;
	private ImageView photoView;
	private ImageView serialNoStopStateImage;
	private DropDownView unitDropDown;
	private DropDownView initCostView;
	private DropDownView initStockView;
	private DropDownView stockAlertView;
	private ImageView multiPropertyStateImage;
	private DropDownView firstPropertyDropDown;
	private DropDownView categoryView;
	private DropDownView brandView;
	private DropDownView customProperty2View;
	private DropDownView customProperty3View;
	private LinearLayout deleteLayout;
	private EditText barCodeEditText;
	private String baseInfoText;
	private boolean hasNoUnit;
	private String barCodeHotFlag;// 0：非热卖 1：是热卖
	private String unitName;
	private String productId;
	private int snManageState;
	private boolean isCopyMode;
	private boolean isPendingImage;
	private boolean isPropertyChanged;
	private boolean isReferenced;
	private boolean hasPendingIo;
	private int pageMode;
	Handler handler;
	private String barCodeId;
	private FormEditText nameEdit2;
	private FormEditText productFormEdit;
	private FormEditText salePriceEdit;
	private double currentStoreCount;

    /**
     * Only BusinessData replies are handled. A JSONException in any branch is caught at the
     * bottom, so the rest of that branch is skipped without notice.
     */
    @Override
    public void handle(Object t, MessageType messageType) {
        try {
            if(t instanceof BusinessData){
                BusinessData busiData = (BusinessData)t;
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if("ACT_SaleAndStorage_DetailProductSnList".equals(busiData.getActionName())){
                        classList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);

                        // Runs only in edit mode, when SN management is already on, or off but
                        // canSaveSn accepts the returned list. Switching 0 to 1 shows the layout,
                        // but the permission check below has the final say over its visibility.
                        if(subclassType.equals("EditMerchandise")&&(snManageState==1||(snManageState==0&&canSaveSn(classList)))){
                            LinearLayout snManageLayout = (LinearLayout)findViewById(R.id.sn_manage_ll);
                            MenuView menuView = (MenuView) findViewById(R.id.sn_manage);
                            if(snManageState==0){
                                snManageState=1;
                                snManageLayout.setVisibility(View.VISIBLE);
                                serialNoStopStateImage.setImageResource(R.drawable.able);
                                ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
                                menuView.setLabel("序列号管理");//开启了
                                initStockView.setLabelWithoutClearHint("期初库存");//不能编辑了，编辑在序列号里面
                            }
                            // Without the initial stock permission the SN layout is hidden again,
                            // even if it was just made visible.
                            if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_INIT_STOCK)){
                                snManageLayout.setVisibility(View.VISIBLE);
                            }else
                                snManageLayout.setVisibility(View.GONE);
                        }
                    }else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
                        initBusiNo(busiData);
                        // System defaults are requested only when not copying.
                        if(!isCopyMode) {
                            try {
                                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(SaleAndStorageBusiness.ACT_QueryProductByBarcode.equals(busiData.getActionName())){
                        JSONObject data = busiData.getData().getJSONObject("Data");
                        // An existing barcode fills in the form and marks the barcode hot with
                        // "1". The clean button undoes the fill, sets the flag to "0" and reports
                        // it right away when barCodeId is known.
                        if(data.getBoolean("IsExist")){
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

                            imageUrl = data.getString("ProductImg");

                            imageLoader = new AsyncImageLoader(this,isHidePicture);
                            imageLoader.loadDrawableByPicasso(photoView, imageUrl, R.drawable.no_photo);
                            final TextView barcodeHint = (TextView)findViewById(R.id.baseinfo);
                            final TextView cleanBtn = (TextView)findViewById(R.id.clean_antoinfo);
                            barcodeHint.setText("已为您自动录入商品信息，您可以");
                            cleanBtn.setVisibility(View.VISIBLE);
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

                        // The keyboard request is posted to the view's queue so it runs after the
                        // current layout pass. showSoftInput on a view that is not yet focused can
                        // be ignored.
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
                        // IsRelated == 1 means the product belongs to a package, and SN management
                        // is refused. Any other value goes on to load the SN data.
                        if(data.getInt("IsRelated") == 1){
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,getResources().getString(R.string.open_sn_tip_pt_used),1);
                        }else{
                            this.loadProductSn();
                        }
                    }else if("ACT_Product_QueryPropertyNameList ".equals(busiData.getActionName())){
                        initPropertyNameList(busiData.getData().getJSONArray(BusinessData.PARAM_DATA));
                    }else if("ACT_RemoveMerchandise".equals(busiData.getActionName())){
                        AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,busiData.getData().getString(
                                BusinessData.RP_Message),1);

                        // These static flags make the list screen reload once, at its current
                        // page, after this screen closes.
                        BaseListActivity.isRunReloadOnce = true;
                        BaseListActivity.reloadAtCurPage = true;
                        finish();

                    }else if("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
                        // The detail fields are filled first. A global-search entry then turns the
                        // same page into edit mode on top of them.
                        setDetailPage(busiData);
                        if(this.getIntent().hasExtra("IsFromOverallSearch")){//从全局搜索跳转过来
                            subclassType = "EditMerchandise";
                            pageMode = 2;
                            deleteLayout.setVisibility(View.VISIBLE);
                            // The delete row is shown first and then hidden again when the menu
                            // lacks delete permission.
                            if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
                                deleteLayout.setVisibility(View.GONE);
                            enableEditing();
                            titleBar.setTitle("编辑商品");

                            // The reply sets isReferenced, which is read later when deciding what
                            // may still be edited.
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


                        // These refreshes run for both the plain view and the global-search edit
                        // path.
                        refreshStockAlertView();
                        refreshPriceText();
                        refreshBarCodeText();
                        refreshInitStockView();

                    }else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
                        getSOBState(busiData);
                    }else if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
                        JSONObject jsonObject = busiData.getData().getJSONObject("Data");
                        loadDefaultClass(jsonObject);
                    }else if ("ACT_Product_QuerySnList".equals(busiData.getActionName())){
                        busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        int snListCount = 0;
                        // Counts serials with IsDel == 0 across every class in classList. For
                        // example, two classes holding {0,1} and {0} give 2. Any count above zero
                        // blocks turning SN management off.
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
                            // Only with no live serial left is the state set to 0 and the SN row
                            // hidden.
                            snManageState=0;
                            MenuView menuView = (MenuView) findViewById(R.id.sn_manage);
                            ((LinearLayout)findViewById(R.id.sn_manage_ll)).setVisibility(View.GONE);
                            serialNoStopStateImage.setImageResource(R.drawable.unable);
                            ((ImageView) findViewById(R.id.sn_icon)).setVisibility(View.GONE);
                            menuView.setLabel("序列号管理");//已经关闭了
                            initStockView.setLabelWithoutClearHint("期初库存");//可以编辑了，编辑在这里
                        }

                    }else if("ACT_getProductCountInEveryWarehouseByProductId".equals(busiData.getActionName())){
                        JSONArray jsonArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
                        originalStockArray = jsonArray;
                    }else if("ACT_SaveMerchandise".equals(busiData.getActionName())){//商品添加成功
                        // A successful save clears the autofill hint. It reports the final hot
                        // flag for the scanned barcode, if there was one.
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

                        if(isAdd)
                            commonBusiness.saveBuriedPointRecord(1010, inPageTime, DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1010));

                        isPropertyChanged = false;

                        // saveMode 0 saves and leaves, 1 resets for another new product, 2 keeps
                        // the fields for a copy. Every save button shown here sets 0.
                        switch(saveMode){
                            case 0://保存
                                if(isAdd){
                                    // The finished screen is skipped when the caller came from
                                    // product selection, or when this contact's preference asks to
                                    // close it. The key is the lower-cased contact id plus the
                                    // suffix.
                                    if(!this.getIntent().getBooleanExtra("IsFromSelectProduct",false)&&!BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getContactId().toLowerCase()+"CloseSavedProductActivity",false)){
                                        Intent intent = new Intent();
                                        intent.putExtra("BusiType",9);

                                        // The new id comes from the reply. BarCode and ProductCode
                                        // both take the barcode field's text.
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

                                        // The five property texts are joined with commas, empty
                                        // ones included, before BusiUtil formats them.
                                        String propertyList = firstPropertyDropDown.getText()+","+categoryView.getText()+","+brandView.getText()+","+customProperty2View.getText()+","+customProperty3View.getText();
                                        intent.putExtra("PropertyList",BusiUtil.formatPropertyList(propertyList));

                                        intent.putExtra("CurStoreCount",currentStoreCount);

                                        // Only index 0 is used. An empty array adds no unit
                                        // extras, and a null array is not caught here.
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

                                        intent.setClass(baseContext, CommonFinishedActivity.class);
                                        // Request code 2000 identifies this launch when the result
                                        // comes back.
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


                                // finish() does not end this method, so the reload flags are still
                                // set on every path of case 0.
                                BaseListActivity.isRunReloadOnce = true;
                                BaseListActivity.reloadAtCurPage = true;

                                isCopyMode =false;
                                break;
                            case 1://新增
                                // Case 1 repeats these setup steps, then calls setupAddMode, which
                                // runs them again.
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
                            // These resets are repeated by setupCopyMode, which also refreshes the
                            // initial stock view. Keep the two lists in step.
                            case 2://复制

                                subclassType = "AddMerchandise";

                                BaseListActivity.isRunReloadOnce = true;
                                BaseListActivity.reloadAtCurPage = true;
                                deleteLayout.setVisibility(View.GONE);
                                // Clearing the id makes the next save create a new product rather
                                // than update the source.
                                productId = "";

                                hasPendingIo = false;
                                hasChanged = false;
                                isReferenced = false;
                                hasEditedInitStock = false;
                                defaultInitStockArray = null;

                                photoView.setImageResource(R.drawable.default_upload_photo);
                                imageUrl = "";

                                // With SN management on, the copy starts with empty serial lists.
                                // Otherwise they are set to null.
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
                                // For a copy, the SN row is hidden when state is not 0, the
                                // product type is not 2 and SN management is off.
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
                        JSONObject jsonObject = busiData.getData().getJSONObject("Data");
                        // 0:不开启序列号
                        // 1：始终开启
                        int configValue = jsonObject.getInt("ConfigValue");
                        // Only 0 and 1 change isOpenSn. Any other value keeps the earlier setting.
                        if(configValue==0)
                            isOpenSn = false;
                        else if(configValue==1)
                            isOpenSn = true;

                        LinearLayout serialLineView = (LinearLayout)findViewById(R.id.serial_no_line);

                        if(isOpenSn&&2!=BusiUtil.getProductType()){//门店套餐不显示序列号
                            serialLineView.setVisibility(View.VISIBLE);//需要显示序列号
                            findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
                        }else{
                            serialLineView.setVisibility(View.GONE);//不需要显示序列号
                            findViewById(R.id.serial_tip).setVisibility(View.GONE);
                        }

                        // In view mode the detail query is sent only once the SN config has
                        // arrived.
                        if(subclassType.equals("ViewMerchandiseDetail")){
                            queryDetailPage();
                        }
                    }else if("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())){
                        imageUrl = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
                        // An empty ImageUrl shows the no-photo image. A non-empty one marks the
                        // image pending and loads it with this activity as callback.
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
                        hasPendingIo = busiData.getData().getBoolean(BusinessData.PARAM_DATA);
                    }else if(SalesProfitBusiness.ACT_QueryMerchandiseStockDetail.equals(busiData.getActionName())){
                        stockArray  = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);//仓库库存信息详情

                        // Stopped warehouses are dropped as soon as the stock detail arrives.
                        removeStoppedStockDetails();
                    }
                }else{
                    // The failure branch. The compatible-mode prompt appears only if all of these
                    // hold: the user's online setting is on (default true), login_flag is false,
                    // the action is a product save, and the message matches the network failure
                    // text exactly.
                    isPropertyChanged = false;
                    //网络不好时，提示切换成兼容模式
                    if(BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,
                            UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,true)
                            && login_flag == false
                            && "ACT_SaveMerchandise".equals(busiData.getActionName())
                            && "网络连接失败，请检查网络设置!".equals(busiData.getData().getString(
                            BusinessData.RP_Message))){//当前是在线模式
                        confirm("当前为在线模式",
                                getResources().getString(R.string.internet_link_error),
                                "切换至兼容模式", "关闭", (di, i) ->
                                {
                                    switchToCompatibleMode(di, i);
                                }, null);

                    }else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())){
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
	 * Flag 0 asks for the keyboard with no extra option.
	 */
	private void showSoftKeyboard() {
		InputMethodManager inputManager =(InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(nameEdit2, 0);
	}

	/**
	 * The three save handlers are identical. Each sends a plain save with saveMode 0.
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
	 * Stores false under the same user-scoped key the failure branch reads, so the prompt is not
	 * offered again. The title bar is then redrawn.
	 */
	private void switchToCompatibleMode(DialogInterface dialog, int i) {
		AndroidUtil.showToastMessage(baseContext,"已切换至兼容模式",1);
		BusiUtil.setSharedPreferencesValue(baseContext,
				UserLoginInfo.getInstances().getUserId().toLowerCase()+ APPConstants.IsOnlinePatternKey,false);
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTopView();
	}

	/**
	 * Puts the screen into add mode: state reset, a new bill number, add title and save button.
	 * The timeout dialog shows for expired accounts unless the product type is 2.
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
		isCopyMode = false;
	}

	/**
	 * Turns the current screen into an unsaved copy. The id, photo, reference, pending IO and
	 * initial stock data are cleared, while the other fields stay filled.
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

		if(state != 0 && 2 != BusiUtil.getProductType() && snManageState != 1){
			LinearLayout snManageLayout = (LinearLayout)findViewById(R.id.sn_manage_ll) ;
			snManageLayout.setVisibility(View.GONE);
		}

		refreshInitStockView();
		initSaveMenu();
	}

	// 去掉已停用的仓库库存明细
	private void removeStoppedStockDetails() throws JSONException {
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

}
