package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增、修改、复制商品
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,AsyncImageLoader.ImageCallback {

	int pageMode = 0;//0:保存后返回 1:保存后继续新增 2:复制新增
	private String unitName;
	private String barcodeId;
	private String className;
	private JSONArray originalPropertyArray;
	private JSONArray originalSpecArray;

	private DropDownView classDropDown;
	private DropDownView unitDropDown;
	private MenuView initStockMenu;
	JSONArray baseInitStockArray;
	private TitleBarView titleBar;
	private LinearLayout deleteLayout;
	SaleAndStorageBusiness saleAndStorageBusiness;

	String imagePath ;
	private String menuId;
	private View rootView;
	/**
	 * 商品是否被单据引用
	 */
	private boolean hasEditedSn = false;
	private boolean hasPendingInbound = false;

	/**
	 * 序列号管理状态(0:关闭 1:开启)
	 */
	private int snManageState = 0 ;

	JSONArray columnArray;
	private boolean isSaved;

	private TextView productCodeView;
	private String productId;
	private String classId;

	public static boolean isAdd = false ;
	public static boolean hasEditedInitStock = false ;
	private String lastQueriedBarcode ;
	private boolean isBarcodeMatched;
	private boolean isBarCodeScanned = false;
	private String barcodeHotFlag;

	public static JSONArray unitJSONArray = null;
	private ImageView barcodeImageView;
	private ImageView photoImageView;
	private boolean isSaving = false;
	private boolean isFirstImageLoad = false;

	AsyncImageLoader imageLoader;
	Handler handler;

	JSONArray warehouseInitStockArray;
	JSONArray warehouseStockWarnArray;
	List<DropDownView> dropDownViews;
	int currentIndex;

	int pageState;

	/**
	 * 保存系统默认商品分类并设置到输入框中
	 */
	private void applyDefaultClass(JSONObject jsonObject) {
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

	@Override
	public void handle(Object data, MessageType messageType) {
		try {

			if(data instanceof BusinessData){
				BusinessData busiData = (BusinessData)data;

				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("ACT_SaleAndStorage_DetailProductSnList".equals(busiData.getActionName())) {
						columnArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						// Only in edit mode. Either serial numbers are already on, or they are off
						// and canEnableSerialNo allows turning them on for the loaded columns.
						if(subclassType.equals("EditMerchandise")
								&&(snManageState == 1 ||(snManageState == 0 && canEnableSerialNo(columnArray)))){
							LinearLayout snLL = (LinearLayout)findViewById(R.id.sn_manage_ll);
							MenuView snManage = (MenuView) findViewById(R.id.sn_manage);

							if(snManageState == 0){
								snManageState = 1;
								snLL.setVisibility(View.VISIBLE);
								barcodeImageView.setImageResource(R.drawable.able);
								((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.VISIBLE);
								snManage.setLabel("序列号管理");
								initStockMenu.setLabel("期初库存");
							}

							// The final visibility of the serial-number row depends only on the
							// initial-stock permission and overrides the VISIBLE set above.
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
						// Default class is fetched only when no barcode was scanned. Its reply
						// goes to applyDefaultClass, which overwrites classId and the product
						// code.
						if(!isBarCodeScanned)
						{
							try{
								saleAndStorageBusiness.querySystemAllDefault(
										UserLoginInfo.getInstances().getBranchId());
							}catch (JSONException e){
								e.printStackTrace();
							}
						}
					}else if(SaleAndStorageBusiness.ACT_QueryProductByBarcode.equals(busiData.getActionName())){
						JSONObject resultObj = busiData.getData().getJSONObject("Data");
						final FormEditText productNameET = (FormEditText)findViewById(R.id.product_name);
						final FormEditText productFormET = (FormEditText)findViewById(R.id.product_form);
						final FormEditText producrPriceET = (FormEditText)findViewById(R.id.sale_price);
						// When the barcode is unknown nothing is changed, so the user's own input
						// stays. A match sets the hot flag to "1". The clean-up link below sets it
						// back to "0".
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
									// The hot flag is reported only when the lookup returned a
									// barcode id. The same call runs again after a successful
									// save.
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

						// IsRelated 1 blocks enabling serial numbers. Any other value loads the
						// serial-number detail, whose reply decides whether they are switched on.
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
						AndroidUtil.showToastMessage(this,busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						BaseListActivity.isRunReloadOnce = true;
						BaseListActivity.reloadAtCurPage = true;
						finish();
					}else if("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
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

							// The reply sets hasEditedSn, which marks whether bills reference this
							// product.
							saleAndStorageBusiness.isRefByBills(productId);
							titleBar.setBtnRightSecond(false);
							((LinearLayout)findViewById(R.id.barcode_top)).setVisibility(View.GONE);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pageMode = 0;
									submitMerchandise();
								}
							},"保存");
							initMoreMenu();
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
						// deleted. The count walks columnArray as filled by the earlier
						// serial-number detail reply. For example, two entries whose SnList IsDel
						// values are [0, 1] and [0] give snCount 2.
						for(int i = 0;i < columnArray.length();i++){
							JSONArray snList = columnArray.getJSONObject(i).getJSONArray("SnList");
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
							snManageState = 0;
							final MenuView snManage = (MenuView) findViewById(R.id.sn_manage);
							final LinearLayout snLL = (LinearLayout)findViewById(R.id.sn_manage_ll);
							snLL.setVisibility(View.GONE);
							barcodeImageView.setImageResource(R.drawable.unable);
							((ImageView)findViewById(R.id.sn_icon)).setVisibility(View.GONE);
							snManage.setLabel("序列号管理");
							initStockMenu.setLabel("期初库存");
						}
					}else if("ACT_getProductCountInEveryWarehouseByProductId".equals(busiData.getActionName())){


						originalPropertyArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);

					}else if ("ACT_SaveMerchandise".equals(busiData.getActionName())){
						isSaved = true;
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

						// The usage record for module 1010 is written only for new products.
						if(isAdd == true){
							commonBusiness.saveBuriedPointRecord(
									1010,inPageTime,
									DateUtil.formatDateTime(new Date()),
									BusiUtil.getOperateDescByModuleId(1010));
						}
						// Cleared before the page-mode switch so that continue-add and copy modes
						// can submit again.
						isSaving = false;
						AndroidUtil.showToastMessage(this,busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);

						// Page modes: 0 returns to the list, 1 resets for another new product, 2
						// keeps the fields as a copy.
						switch(pageMode){
							case 0:
								BaseListActivity.isRunReloadOnce = true;
								BaseListActivity.reloadAtCurPage = true;
								// unitJSONArray is static and outlives this page, so it is cleared
								// before finishing.
								warehouseArray = null;
								MerchandiseSaveActivity.unitJSONArray = null;
								snJSONArray = null;
								columnArray = null;
								columnArray = null;
								warehouseInitStockArray = null;
								warehouseStockWarnArray = null;
								isBarCodeScanned = false;
								finish();

								break;
							case 1:
								resetFormState();
								queryBillNo();

								subclassType = "AddMerchandise";
								isAdd = true;
								titleBar.setTitle("新增商品");
								// The save button is re-bound with pageMode 0, so the next save
								// returns to the list unless the user picks another mode.
								titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										pageMode = 0;
										submitMerchandise();
									}
								},"保存");
								titleBar.setBtnRightSecond(false);
								initMoreMenu();
								isBarCodeScanned = false;
								break;
							case 2:
								subclassType = "AddMerchandise";
								BaseListActivity.isRunReloadOnce = true;
								BaseListActivity.reloadAtCurPage = true;
								deleteLayout.setVisibility(View.GONE);
								// An empty productId makes the next save create a new product
								// instead of updating the copied one.
								productId = "";
								hasPendingInbound = false;
								hasEditedInitStock= false;
								hasEditedSn= false;
								baseInitStockArray = null;
								photoImageView.setImageResource(R.drawable.default_upload_photo);
								imagePath = "";
								// With serial numbers on, empty arrays replace the copied stock
								// and serial data. With them off, the arrays are null.
								if(snManageState == 1){
									warehouseInitStockArray = new JSONArray();
									columnArray = new JSONArray();
								}else{
									warehouseInitStockArray = null;
									columnArray = null;
								}
								snJSONArray = null;
								queryBillNo();

								titleBar.setBtnRightSecond(false);
								titleBar.setTitle("复制新增商品");
								titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										pageMode = 0;
										submitMerchandise();
									}
								},"保存");
								// For a copy, the serial-number row is hidden when state is not 0,
								// the product type is not 2 and serial numbers are off.
								if(state != 0 && 2 != BusiUtil.getProductType() && snManageState != 1){
									((LinearLayout)findViewById(R.id.sn_manage_ll)).setVisibility(View.GONE);
								}
								initMoreMenu();
								break;
						}

					} else if ("ACT_Config_Sn".equals(busiData.getActionName())) {
						int ConfigValue = busiData.getData().getJSONObject("Data").getInt("ConfigValue");
						// Values other than 0 and 1 leave isOpenSn as it was. Product type 2 never
						// shows the serial-number line.
						if(ConfigValue == 0){
							isOpenSn = false ;
						} else if(ConfigValue == 1){
							isOpenSn = true ;
						}

						LinearLayout snRL = (LinearLayout) findViewById(R.id.serial_no_line);
						if(isOpenSn && 2 !=BusiUtil.getProductType()){
							 snRL.setVisibility(View.VISIBLE);
							findViewById(R.id.serial_tip).setVisibility(View.VISIBLE);
						}else{
							snRL.setVisibility(View.GONE);
							findViewById(R.id.serial_tip).setVisibility(View.GONE);
						}
						// In view mode the detail is loaded only after the serial-number config is
						// known, so the page is drawn with the right visibility.
						if(subclassType.equals("ViewMerchandiseDetail")){
							queryDetailPage();
						}
					} else if("ACT_UploadProductPhotoLogo".equals(busiData.getActionName())){
						imagePath =	busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getString("ImageUrl");
						// An empty image URL shows the no-photo image instead of starting a load.
						if(StringUtil.isStringNotEmpty(imagePath)){
							isFirstImageLoad = true;
							AsyncImageLoader.loadImageByPicasso(photoImageView,imagePath, R.drawable.no_photo,this);
						}else{
							photoImageView.setImageResource(R.drawable.no_photo);
						}
					} else if("ACT_isRefByBills".equals(busiData
							.getActionName())){
						hasEditedSn = busiData.getData().getBoolean(
								BusinessData.PARAM_DATA);
					}else if("ACT_isProductInWaitIOBill".equals(busiData.getActionName())){
						hasPendingInbound = busiData.getData().getBoolean(
								BusinessData.PARAM_DATA);
					}else if(SalesProfitBusiness.ACT_QueryMerchandiseStockDetail.equals(busiData.getActionName())){
						originalSpecArray = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						filterStoppedStock();
					}
				}else{
					// Any failed reply ends the saving state, so the user can submit again.
					isSaving = false;
					// The online-mode preference key is the lower-cased user id plus
					// IsOnlinePatternKey, defaulting to true. The switch to compatibility mode is
					// offered only for a failed save that carries exactly this network-failure
					// message, and only when login_flag is false.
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
										AndroidUtil.showToastMessage(MerchandiseSaveActivity.baseContext,"已切换至兼容模式",1);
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
		JSONArray newJSONArray = new JSONArray();
		if(originalSpecArray != null){
			for(int i = 0; i< originalSpecArray.length(); i++){
				JSONObject obj = originalSpecArray.getJSONObject(i);
				if(BusiUtil.getValue(obj, "IsStop", 0) != 1){
					newJSONArray.put(obj);
				}
			}
			originalSpecArray = newJSONArray;
		}
	}

}
