package com.obbedor.wise.seller.activity.basedata;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.PinYin;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,AsyncImageLoader.ImageCallback
{

	private DropDownView classDropDown;
	
	private DropDownView unitDropDown,brandDropDown,brandDropDown2,customProperty1View,customProperty2View,specDropDown,colorDropDown;
	
	private MenuView priceMenu,barcodeMenu,initStockMenu;
	
	private String firstSelectedId,productAttr2,productAttr3,fourthSelectedId,fifthSelectedId;

	/**
	 * 条码控件
	 */
	private EditText barCodeEdit;
	
	private boolean isSaved;
	
	private String lastQueriedBarcode;
	
	/**
	 * Cleared whenever a unit is picked from request 12.
	 */
	private boolean isBarcodeMatched;//条码是否已经匹配过了
	
	/**
	 * 商品照片
	 */
	private Bitmap productBitmap;

	private String classId;
	
	/**
	 * Static, so the unit list is shared by every instance. Deleting the unit resets it to an
	 * empty array, not null.
	 */
	public static JSONArray unitJSONArray = null;
	
	private String className,unitName,mainUnitId;
	
	List<DropDownView> dropDownViews;
	
	private boolean isMultiUnit;//是否多单位
	
	private String billNo;
	
	/**
	 * 添加商品启动相机或本地照片获得URI
	 */
	private Uri photoUri;
	
	private String defaultPhotoName;
	
	private TextView productCodeView;
	
	private OrderProductSpecificationEntity specificationEntity;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 12)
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
		
		// Result code 7 skips every branch below, including the call to super.onActivityResult.
		if(resultCode != 7)
		{
			if(requestCode == 8 && resultCode == -1)
			{
				// The camera wrote its picture to temp.jpg on external storage, so cropping starts
				// from that file and not from the returned intent.
				File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				startPhotoZoom(Uri.fromFile(picture));
			}else
			{
				// Runs for any result code, so focus returns to the price menu even when the price
				// screen is cancelled.
				if(requestCode == 1000)
				{
					priceMenu.setFocusable(true);
					priceMenu.setFocusableInTouchMode(true);
					priceMenu.requestFocus();
					priceMenu.requestFocusFromTouch();
					
					if(BusiUtil.getProductType() ==0 && UserLoginInfo.getInstances().isOpenClientRankPrice())
						fillUnitInfo();
				}
				// Every branch below, and the super call, runs only when data is non-null. The
				// camera and price branches above do not need data.
				if (data != null)
				{
					if (requestCode == 9)
					{
						if (data != null)
						{
							Uri uri = data.getData();
							startPhotoZoom(uri);
						}
					}else if (requestCode == 10
							&& resultCode == -1)
					{
						if(photoUri!=null)
						{
							productBitmap = loadBitmapFromUri(photoUri);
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
						
					}else if (requestCode == 11 && resultCode == 1)
					{
						classId = data.getStringExtra("ClassId");
						className = data.getStringExtra("ClassName");
						productCodeView.setText(buildFirstPinYinName(className));
						classDropDown.setText(className,true);
						classDropDown.requestFocus();
					}else if (requestCode == 12 && resultCode == 1)
					{
						isBarcodeMatched = false;
						try {
							if(!isAddPage())
							{
								String initStockStr = "";
								if (warehouseInitStockArray != null)
								{
									// Only the first entry's InitStock is checked, and the
									// per-warehouse array takes precedence over the base array.
									initStockStr = warehouseInitStockArray.getJSONObject(0).get("InitStock").toString();
								}else{
									initStockStr= baseInitStockArray.getJSONObject(0).get("InitStock").toString();
								}
								// 期初库存为小数时，所选单位必须允许小数
								if(!CommonUtil.checkInt(initStockStr)
										&& data.getIntExtra("IsDecimal", 1) !=1)
								{
									alert("期初库存为小数且所选择单位不允许小数，请重新选择单位");
									// Returning here also skips super.onActivityResult.
									return ;
								}
							}else
							{
								isMultiUnit = data.getBooleanExtra("IsMultiUnit", false);
								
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
							String result = data.getStringExtra("Barcode");
							barCodeEdit.setText(result);
							// 输入条码后，判断是否需要自动填充条码
							FormEditText productName = (FormEditText) findViewById(R.id.product_name);
							FormEditText productForm = (FormEditText) findViewById(R.id.product_form);
							FormEditText productPrice = (FormEditText) findViewById(R.id.sale_price);
							// Barcode autofill runs only while name, form (empty or "无") and price
							// are still blank, and only for a barcode not already queried. This
							// keeps the same code from being looked up twice.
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
									// Recorded only after the query call returned without
									// throwing.
									this.lastQueriedBarcode = barCodeEdit.getText()
											.toString();
									this.isSaved = false;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else if(requestCode == 13)//扫码结果
					{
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
									this.isSaved = false;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}else if(requestCode == 0 && resultCode == 1)
					{
						// This local className hides the field, so the stored category name stays
						// unchanged.
						String className = data.getStringExtra("Name");
						firstSelectedId = data.getStringExtra("SelectedId");
						brandDropDown.setText(className,true);
						brandDropDown.setFocusable(true);
						brandDropDown.setFocusableInTouchMode(true);
						brandDropDown.requestFocus();
						brandDropDown.requestFocusFromTouch();
					}else if(requestCode == 1 && resultCode == 1)
					{
						String className = data.getStringExtra("Name");
						productAttr2 = data.getStringExtra("SelectedId");
						brandDropDown2.setText(className,true);
						brandDropDown2.setFocusable(true);
						brandDropDown2.setFocusableInTouchMode(true);
						brandDropDown2.requestFocus();
						brandDropDown2.requestFocusFromTouch();
					}else if(requestCode == 2 && resultCode == 1)
					{
						String className = data.getStringExtra("Name");
						productAttr3 = data.getStringExtra("SelectedId");
						customProperty1View.setText(className,true);
						customProperty1View.setFocusable(true);
						customProperty1View.setFocusableInTouchMode(true);
						customProperty1View.requestFocus();
						customProperty1View.requestFocusFromTouch();
					}else if(requestCode == 3 && resultCode == 1)
					{
						String className = data.getStringExtra("Name");
						fourthSelectedId = data.getStringExtra("SelectedId");
						customProperty2View.setText(className,true);
						customProperty2View.setFocusable(true);
						customProperty2View.setFocusableInTouchMode(true);
						customProperty2View.requestFocus();
						customProperty2View.requestFocusFromTouch();
					}else if(requestCode == 18 && resultCode == 1)
					{
						String className = data.getStringExtra("ProductSpecification");
						String specificationName1 = "";
						String specificationName2 = "", specificationName3 = "", specificationName4 = "", specificationName5 = "";
						
						boolean isMultiSpc = data.getBooleanExtra("IsMultiSpecification",false);
						// Without multi-spec, the five ids keep whatever the single-attribute
						// pickers (requests 0 to 4) last stored.
						if(isMultiSpc)
						{
							// These are the same fields the single-attribute pickers write, so a
							// multi-spec pick overwrites their choices.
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
						
						// With no id at all, the entity is built from the specification text
						// alone.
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
									className, firstSelectedId,specificationName1, productAttr2,specificationName2,
									productAttr3,specificationName3, fourthSelectedId,specificationName4,
									fifthSelectedId,specificationName5);
							specificationEntity = entity;
						}
						specDropDown.setText(specificationEntity.toString());
					}else if(requestCode == 4 && resultCode == 1)
					{
						String className = data.getStringExtra("Name");
						fifthSelectedId = data.getStringExtra("SelectedId");
						colorDropDown.setText(className,true);
						colorDropDown.setFocusable(true);
						colorDropDown.setFocusableInTouchMode(true);
						colorDropDown.requestFocus();
						colorDropDown.requestFocusFromTouch();
					}else if (requestCode == 17 && resultCode == 1) {

						// The shared unit array is replaced only by a non-empty, parseable string.
						// Otherwise the previous array stays.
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
					}else if(requestCode == 15 )
					{
						// The serial list is replaced only on result 1, but focus moves back to
						// the menu for any result.
						if(resultCode == 1) 
						{
							try {
								String warehouseInitStockStr = data.getStringExtra("SNWarehouseList");	
								columnArray = new JSONArray(warehouseInitStockStr);		
								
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
					}else if(requestCode == 19 && resultCode == 1){
						try {
							allStockWarnSame = data.getBooleanExtra("IsAllStockWarnSame", true);
							String stockWarnStr = data.getStringExtra("WarehouseStockWarnArray");
							warehouseStockWarnArray = new JSONArray(stockWarnStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(requestCode == 16 )
					{
						if (resultCode == 1)
						{
							try {
								// Set before parsing, so it stays true even if the array fails to
								// parse.
								hasSerialNumber = true;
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
						String jsonList = data.getStringExtra("SnList");
						try {
							
							JSONArray sn=new JSONArray(jsonList);
							// ProductCount and SNCount are both set to the counted serials, in the
							// row that pageState selects.
							int count = countAvailableSerials(sn) ;
							
							columnArray.getJSONObject(pageState).put("ProductCount",count);
							columnArray.getJSONObject(pageState).put("SnList", sn);
							columnArray.getJSONObject(pageState).put("SNCount", count);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	/**
	 * Builds the product code from the pinyin initials of the category name. With a bill number,
	 * "_FL_" in it becomes "_<initials>_". Otherwise a default name with two or more underscores,
	 * the first not at index 0, keeps parts 0 and 2: "A_B_C" becomes "A_xy_C" and "A_B_C_D" also
	 * becomes "A_xy_C". Any other default name is returned as is and the initials are dropped.
	 */
	private String buildFirstPinYinName(String name){
		String newname = "";
		String result =PinYin.getFirstPinYin(name);
		newname = result;
		if(StringUtil.isStringNotEmpty(billNo)){				
			newname = billNo.replace("_FL_", "_" + newname + "_");
		}else {	
			// When billNo is empty, defaultPhotoName must be non-null here.
			if(defaultPhotoName.indexOf("_")>0 && defaultPhotoName.indexOf("_") != defaultPhotoName.lastIndexOf("_"))
			{
				String[] arr = defaultPhotoName.split("_");
				newname = arr[0] + "_" + newname + "_" + arr[2];
			}else {
				newname = defaultPhotoName;
			}
		}
		return newname;
	}
	
	/**
	 * Returns null when the URI cannot be opened or its contents cannot be decoded as a bitmap.
	 */
	private Bitmap loadBitmapFromUri(Uri uri){
    	Bitmap bitmap = null;
    	try {
    		ContentResolver cr = this.getContentResolver();
    		//获取原图片
			bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return bitmap;
    }
	
	/**
	 * Counts leading serial entries and stops at the first one marked IsDel 1 or SerialState 1, so
	 * later entries are never counted. For example, [ok, ok, IsDel=1, ok] gives 2. An entry that
	 * fails to parse is skipped and not counted. A null or empty array gives 0.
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
	 * Each price row is shown only with its permission. Divider lines are hidden when no row
	 * follows them.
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
			// The total-price divider goes together with the cost-price row.
			findViewById(R.id.all_price_line).setVisibility(View.GONE);
		}
		if(BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
		{
			findViewById(R.id.low_sale_price).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.low_sale_price).setVisibility(View.GONE);
		}
		
		// The whole sale-price group is hidden only when retail, wholesale and lowest price are
		// all denied. Cost price is not part of this check.
		if(!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) 
					&& !BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) 
							&& !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.sale_price_group_ll).setVisibility(View.GONE);
			}
		}
		
		// The divider under retail price is hidden when neither wholesale nor lowest price follows
		// it.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice) 
			&& !BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.sale_price_line).setVisibility(View.GONE);
			}
		}
		
		// The divider under wholesale price is hidden when lowest price does not follow it.
		if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
			if(!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice))
			{
				findViewById(R.id.pf_price_line).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The cache file is named by the MD5 of the photo path plus its extension, for example
	 * "x/y.jpg" gives md5 + ".jpg". The bitmap is written at quality 70.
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
		// An existing file is removed first so that createNewFile can succeed.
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
	
	JSONArray columnArray;
	JSONArray baseInitStockArray;
	JSONArray warehouseInitStockArray;
	JSONArray warehouseStockWarnArray;
	private boolean allStockWarnSame;
	/**
	 * Row index into columnArray used when a serial list returns from request 900.
	 */
	int pageState;
	Drawable defaultImage;
	private boolean hasSerialNumber;
	
	SaleAndStorageBusiness saleAndStorageBusiness;
}
