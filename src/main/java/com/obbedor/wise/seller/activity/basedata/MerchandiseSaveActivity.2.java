package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener, AsyncImageLoader.ImageCallback
{
	public static boolean hasStartWarehouseSelectActivity = false;
	public static boolean hasEditedInitStock = false;  // 是否编辑过仓库初始化库存
	public static boolean isAdd = false;
	public static  JSONArray    unitJSONArray = null;  // 缓存的计量单位

	private View rootView;
	private  final  String   firstClickPropertyKey;
	private String menuId ;
	SaleAndStorageBusiness saleAndStorageBusiness;

	private DropDownView unitDropDown;
	private DropDownView brandDropDown;
	private TitleBarView titleBar;// 自定义标题栏
	private MenuView barcodeMenu;
	private LinearLayout deleteLayout;  // 按钮删除布局块
	private ImageView photoImageView;  // 拍照图片
	private TextView productCodeView;  // 商品编号

	private boolean hasSerialNumber ;
	private String lastQueriedBarcode; // 最后一次联想查询的条码
	private boolean hasEditedSn ;

	private String className;
	private String propertyKeySuffix; // 用户与账套拼接后的MD5值
	private String billNo;//商品业务编号
	private String productId;
	private String lastBarCode;
	private boolean hasPendingInbound;      // 商品是否有在途入库的标识
	JSONArray baseInitStockArray;
	JSONArray warehouseInitStockArray;
	private boolean isBarCodeScanned;

	private boolean   isSaved; // 条码被修改后尚未联想查询的标识

	private String  imagePath;  // 图片路径
	private Uri photo_uri; // 保存裁剪后图片的uri
	private int operationType ; //操作类型
	private int snManageState ; //序列号管理状态
	private  DropDownView  colorDropDown;
	private  DropDownView  brandDropDown2;
	JSONArray columnArray;
	private DropDownView customProperty1View;
	private DropDownView customProperty2View;
	Handler handler;
	List<DropDownView> dropDownViews;
	int currentIndex;
	int selectedIndex;

	private int pageMode; //页面功能模式 0-保存并返回 1-保存并新增 2-保存并复制新增

	public void initData()
	{
		propertyKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
		try {
			// If hashing throws, the suffix stays as the plain userId + sobId text.
			propertyKeySuffix = MD5.md5(propertyKeySuffix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getIntent().hasExtra("classType")) {
			subclassType = getIntent().getStringExtra("classType");
			// isAdd is true only for "AddMerchandise". Any other classType, including
			// "ViewMerchandiseDetail", leaves it false.
			isAdd = subclassType.equals("AddMerchandise");

		} else {
			subclassType = "AddMerchandise";
			isAdd =  true;
		}

		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator
				+ "camera");
		if (!file.exists()) // 创建父路径
			file.mkdir();
		// The crop result is always written to camera/crop.jpg under external storage, and the
		// file is reused for each crop.
		photo_uri = Uri.fromFile(new File(file, "crop.jpg"));
		// The static unit cache is reset each time a page is set up.
		unitJSONArray = new JSONArray();
		initDropDownList(); // 初始化下拉框
		saleAndStorageBusiness = new SaleAndStorageBusiness(MerchandiseSaveActivity.this);
		querySOBState();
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
				AndroidUtil.showToastMessage(baseContext, this.getResources().getString(R.string.no_perm), 1);
				// finish() does not return from this method, so the rest of the setup below still
				// runs after the no-permission toast.
				this.finish();
			}
			//权限验证逻辑end

			operationType = 3;
			titleBar.setTitle("商品详细");
			// The same permission check guards both the edit button and the copy button below.
			if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && hasMenPermission)
			{
				titleBar.setBtnRightFirst(R.drawable.title_edit_btn, new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if (!LoginActivity.IsCanEditData)
						{
							AndroidUtil.showToastMessage(MerchandiseSaveActivity.this, "当前为已结存账套，不可做任何改动", 0);
						}
						else
						{
							Log.d("MerchandiseSaveActivity", "onClick: "+ warehouseInitStockArray);
							checkInventoryLock();
							subclassType = "EditMerchandise";
							deleteLayout.setVisibility(View.VISIBLE);
							if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE)) {
								deleteLayout.setVisibility(View.GONE);
							}
							enableEditing();
							titleBar.setTitle("编辑商品");
							// operationType: 1 add, 2 edit, 3 view, 4 copy-add.
							operationType = 2;
							titleBar.setBtnRightSecond(false);
							titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener()
							{
								@Override
								public void onClick(View arg0)
								{
									pageMode=0;
									submitMerchandise();
								}
							}, "保存");//编辑完成
							initMoreMenu();
							updateInitStockVisibility();
							try {
								new SalesProfitBusiness(MerchandiseSaveActivity.this).queryProductStockSpreadList(productId,"","");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d("MerchandiseSaveActivity", "onClick: "+ warehouseInitStockArray);
							focusEditTextWithKeyboard((FormEditText) findViewById(R.id.product_name));
						}
					}
				}, "编辑商品");//编辑商品
			}

			if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT) && hasMenPermission)
			{
				titleBar.setBtnRightSecond(R.drawable.copy,new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!LoginActivity.IsCanEditData){
                            AndroidUtil.showToastMessage(MerchandiseSaveActivity.this,"当前为已结存账套，不可做任何改动", 0);
						}else{
							// The source id must be saved before productId is cleared below. The
							// stock-spread query later in this handler uses lastBarCode to copy
							// the original initial stock. When snManageState is not 0, lastBarCode
							// keeps its earlier value.
							if(snManageState == 0){
								lastBarCode = productId;
								copyOriginalInitStock();
							}
							warehouseInitStockArray = null;
							productId="";  //复制商品的时候，提前清掉productId
							hasPendingInbound=false;
							hasStartWarehouseSelectActivity=false;
							hasEditedInitStock = false;
							hasEditedSn  = false;
							baseInitStockArray = null;
							columnArray=null;
							snJSONArray=null;
							// With this flag set, initBusiNo fills the product code from className
							// instead of the returned bill number.
							isBarCodeScanned = true;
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
									pageMode = 0;// 保存后返回
									submitMerchandise();
								}
							},"保存");//编辑完成
							//归空图片
							imagePath = "";
							photoImageView.setImageResource(R.drawable.default_upload_photo);
							initMoreMenu();
							try {
								new SalesProfitBusiness(MerchandiseSaveActivity.this).queryProductStockSpreadList(lastBarCode,"","");
							} catch (JSONException e) {
								e.printStackTrace();
							}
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
			operationType = 1;
			titleBar.setTitle("新增商品");
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					pageMode = 0;// 保存后返回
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
		barCodeText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only edits made while the field is enabled and focused count. Text set by code
				// into an unfocused field does not flag the barcode as changed.
				if (barCodeText.isEnabled() && barCodeText.isFocused())
				{
					// Here isSaved means the barcode changed since the last lookup. It is cleared
					// only after a lookup is sent.
					isSaved = true;
					LogUtil.d("addTextChangedListener",isSaved+"");
					Editable Text = barCodeText.getText();
					// The barcode is capped at 50 characters. The setText below fires this watcher
					// again, but the text is then exactly 50 long, so it stops after one pass.
					if(barCodeText.getText().length() >50){
						Toast.makeText(MerchandiseSaveActivity.this,"你输入的字数已经超过了限制！",Toast.LENGTH_SHORT).show();
						int selEndIndex = Selection.getSelectionEnd(Text);
						String str = Text.toString();
						//截取新字符串
						String newStr = str.substring(0,50);
						barCodeText.setText(newStr);
						Text = barCodeText.getText();
						int newLen = Text.length();
						// Keep the cursor inside the cut text. For example, pasting that leaves
						// the cursor at 53 puts it back at 50.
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
		// These static flags are reset after the visibility update has read them.
		hasStartWarehouseSelectActivity = false;
		hasEditedInitStock = false;
		final FormEditText txtProductForm = (FormEditText) findViewById(R.id.product_form);
		// 条码联想查询
		final FormEditText txtProductName = (FormEditText)findViewById(R.id.product_name);
		final FormEditText txtSaleUnitPrice = (FormEditText)findViewById(R.id.sale_price);
		barCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(StringUtil.isStringNotEmpty(barCodeText.getText().toString())){
						if(isSaved) {
							// The barcode lookup runs only while name, sale price and form are
							// still empty (form may also be "无"), so a lookup never overwrites
							// what the user typed.
							if (StringUtil.isStringEmpty(txtProductName.getText().toString())
									&& (StringUtil.isStringEmpty(txtProductForm.getText().toString())
									|| txtProductForm.getText().toString().equals("无"))
									&& StringUtil.isStringEmpty(txtSaleUnitPrice.getText().toString())) {
								// Skip the request when the barcode equals the last one looked up.
								// This stops the same lookup on every focus change.
								if (StringUtil.isStringEmpty(lastQueriedBarcode) //最后一次查询的条码为空时直接查询
										|| !lastQueriedBarcode.equals(barCodeText.getText().toString())) { //条码与上次查询的不同，则进行查询
									try {
										saleAndStorageBusiness.queryProductByBarcode(barCodeText.getText().toString());
										// The cache and the flag are updated only when the call
										// did not throw, so a failed request is retried on the
										// next focus loss.
										lastQueriedBarcode = barCodeText.getText().toString(); //缓存最后一次联想查询的条码值
										isSaved = false;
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
		UserLoginInfo loginInfo = UserLoginInfo.getInstances();
		String accountId = loginInfo.getContactId();
		String subId = loginInfo.getSobId();
		try {
			saleAndStorageBusiness.queryBillNoByType(CommonBusiness.SetType_AddMerchandise, accountId,subId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initBusiNo(BusinessData data) throws JSONException {
			billNo = data.getData().getJSONObject(BusinessData.PARAM_DATA).getString(PurchasedModifyDataAdapter.PARAM_BillNo);
			// isBarCodeScanned decides which value is shown. It is set by both copy paths ("复制新增"
			// and "保存并复制新增").
			if(isBarCodeScanned){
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
		onClickList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is closed before submitting so it is not left open over the next page
				// state.
				titleBar.popupWindow.dismiss();
				// pageMode 1 = save and add new, 2 = save and copy-add, 0 = save and return.
				pageMode = 1;//保存并新增
				submitMerchandise();
			}
		});
		onClickList.add(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleBar.popupWindow.dismiss();
				pageMode = 2;//保存并复制新增
				isBarCodeScanned = true;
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

	private void initDropDownList(){
		dropDownViews = new ArrayList<>();
		dropDownViews.add(brandDropDown);
		dropDownViews.add(brandDropDown2);
		dropDownViews.add(customProperty1View);
		dropDownViews.add(customProperty2View);
		dropDownViews.add(colorDropDown);
	}

	public void queryDetailPage(){
		try
		{
			productId = getIntent().getStringExtra("ProductId");
			saleAndStorageBusiness.queryMerchandiseById("",productId);
			// The bill-reference check is skipped when no ProductId was passed. The other queries
			// are still sent.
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
			saleAndStorageBusiness.queryPropertyList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void startPhotoZoom(Uri uri) {

		// Crop settings: a 1:1 square output of 600x600. With return-data false the image is not
		// returned in the result intent and is only written to photo_uri. The result comes back
		// under request code 10.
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
		startActivityForResult(intent, 10);
	}

	/**
	 * Reads the "_data" column of the first row. Returns null when the query gives no rows.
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
}
