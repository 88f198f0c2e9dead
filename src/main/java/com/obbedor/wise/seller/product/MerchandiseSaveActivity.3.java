package com.obbedor.wise.seller.product;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.product.order.OrderProductPriceActivity;
import com.obbedor.wise.seller.views.ContentPad;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑商品页面
 */
public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener, AsyncImageLoader.ImageCallback {
	private DropDownView customProperty3View;
	private String unitName; //基本单位名称
	private String viceUnitName1;//辅助单位名称1
	private String viceUnitName2;//辅助单位名称2
	private String viceUnitName3;//辅助单位名称3
	private String mainUnitId;//基本单位Id
	/**
	 * Holds the first auxiliary unit id (Vice1UnitId extra, element 1 UnitId).
	 */
	private String productForm;//辅助单位Id
	/**
	 * Holds the second auxiliary unit id (Vice2UnitId extra, element 2 UnitId).
	 */
	private String lowestPriceText;//第二辅助单位Id
	/**
	 * Holds the third auxiliary unit id (Vice3UnitId extra, element 3 UnitId).
	 */
	private String productNo;//第三辅助单位Id

	private double time1;	//辅助单位1单位换算比例
	private double time2;	//辅助单位2单位换算比例
	private double time3;	//辅助单位3单位换算比例

	public static JSONArray unitJSONArray;//保存当前操作的JOSN数组
	private boolean isInitialized;
	private ContentPad contentPad;

	Drawable defaultDrawable;
	private LinearLayout notMultiUnitPriceLayout;  //非多计量单位的模块
	private LinearLayout managePriceLayout;		//价格管理模块
	private LinearLayout multiUnitBarCodeLayout;	//多计量单位的条形码
	private DropDownView unitDropDown;	//计量单位
	private EditText barCodeEditText;
	private ImageView photoView;//商品图片

	JSONArray defaultInitStockArray;
	JSONArray warehouseStockWarnArray;
	String imageUrl;
	AsyncImageLoader imageLoader;

	SaleAndStorageBusiness saleAndStorageBusiness;
	JSONArray classList;

	JSONArray detailArray;
	private LinearLayout barcodeLayout;
	private FormEditText salePriceEdit;
	private boolean isPriceLocked;

	/**
	 * Holds the base unit's IsDecimal value.
	 */
	int currentIndex;//基本单位是否允许小数
	int mode;
	int position;

	private UnitEntity mainUnitEntity;
	private UnitEntity secondUnitEntity;
	private UnitEntity thirdUnitEntity;
	private UnitEntity fourthUnitEntity;

	private boolean multiUnit;//判断商品是否是多计量单位

	/* 从单位选择结果读取计量单位信息 */
	private void loadUnitsFromIntent(Intent data) {
		JSONArray unitJsonArrayTemp = new JSONArray();
		if (multiUnit) {
			mainUnitId = data.getStringExtra("MainUnitId");
			// Missing extra defaults to 1; this value is the base unit's IsDecimal flag.
			currentIndex = data.getIntExtra("IsDecimal", 1);
			unitName = data.getStringExtra("MainUnitName");

			// The main unit is kept when either its id or its name is present.
			if(StringUtil.isStringNotEmpty(mainUnitId) || StringUtil.isStringNotEmpty(unitName)) {
				try {
					if (unitJSONArray.length() > 0) {
						unitJSONArray.getJSONObject(0).put("IsMainUnit", true);
						unitJSONArray.getJSONObject(0).put("UnitId", mainUnitId);
						unitJSONArray.getJSONObject(0).put("UnitRatio", 1);
						unitJSONArray.getJSONObject(0).put("UnitName", unitName);
						unitJsonArrayTemp.put(unitJSONArray.getJSONObject(0));
					} else {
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
			productForm = data.getStringExtra("Vice1UnitId");
			// Ratio defaults to 0 when the picker sent none.
			time1 = data.getDoubleExtra("Time1", 0);
			viceUnitName1 = data.getStringExtra("ViceUnitName1");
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

			unitName = data.getStringExtra("MainUnitName");
			viceUnitName1 = data.getStringExtra("ViceUnitName1");
			viceUnitName2 = data.getStringExtra("ViceUnitName2");
			viceUnitName3 = data.getStringExtra("ViceUnitName3");
			// Display text joins the non-empty names with commas, e.g. main "箱", first auxiliary
			// "盒", second empty, third "个" gives "箱,盒,个".
			unitDropDown.setText(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
					.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
					.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString(), true);

			// Multi-unit products hide the single barcode row and show the per-unit barcode block
			// instead.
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
		} else {
			// Single unit: the auxiliary ids and names are cleared so display and the price screen
			// carry no leftover units. The main unit is built as a new object, so barcode and
			// prices from the previous array are not carried over.
			mainUnitId = data.getStringExtra("MainUnitId");
			currentIndex = data.getIntExtra(UnitListAdapter.PARAM_IsDecimal, 1);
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

		// Static field, so the new array outlives this activity instance and is shared by every
		// instance.
		unitJSONArray = unitJsonArrayTemp;

		LogUtil.d("1234569797",unitJSONArray+"");
	}

	/**
	 * 根据当前的计量单位数组还原价格、计量单位信息
	 */
	private void restoreUnitDisplay() {
		// Every getString/getInt below throws JSONException on a missing key. The catch at the end
		// then skips all remaining view setup.
		try {

			((LinearLayout) findViewById(R.id.barcode_top)).setVisibility(View.GONE);
			// Zero or one element is shown as a single-unit product in read-only form, all values
			// taken from element 0.
			if (unitJSONArray == null|| !(unitJSONArray.length()>1)) {
				multiUnit =false;
				//说明不是多计量单位的
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				unitDropDown.setText(unitName,false);
				unitDropDown.setClickable(false);
				barcodeLayout.setVisibility(View.GONE);
				TextView barcodeLabel = (TextView) findViewById(R.id.bar_code_lable);
				TextView manager = (TextView) findViewById(R.id.multi_property);
				TextView stopEditing = (TextView) findViewById(R.id.stop);
				nameEdit = (FormEditText) findViewById(R.id.barcode_nomulti);
				nameEdit.setText(unitJSONArray.getJSONObject(0).getString("BarCode"));
				nameEdit.setState(false,false);
				nameEdit.setVisibility(View.VISIBLE);
				barCodeEditText.setText(StringUtil.replaceNullStr( unitJSONArray.length() == 0 ? "" : unitJSONArray.getJSONObject(0).getString("BarCode")));
				barCodeEditText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				salePriceEdit.setGravity(Gravity.RIGHT);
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
				barCodeEditText.setEnabled(false);
				if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
					multiUnitBarCodeLayout.setVisibility(View.GONE);
				}
				findViewById(R.id.bar_code_btn).setVisibility(View.GONE);
				// The decimal flag comes from the element's IsDecimal value, not from an intent
				// extra.
				currentIndex = unitJSONArray.getJSONObject(0).getInt(UnitListAdapter.PARAM_IsDecimal);
			}else{
				// 说明价格多计量单位
				for(int i = 0 ,len = unitJSONArray.length();i<len;i++){
					// Matches only when IsMainUnit reads as the number 1 through getInt.
					if(1 == unitJSONArray.getJSONObject(i).getInt("IsMainUnit")){
						currentIndex = unitJSONArray.getJSONObject(i).getInt(UnitListAdapter.PARAM_IsDecimal);
					}
				}
				multiUnit =true;
				// The main unit is read from index 0 and the auxiliary units from 1 to 3 in order,
				// whatever the loop above found.
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				productForm = unitJSONArray.getJSONObject(1).getString("UnitId");
				time1 = unitJSONArray.getJSONObject(1).getDouble("UnitRatio");
				viceUnitName1 = unitJSONArray.getJSONObject(1).getString("UnitName");
				// Second and third auxiliary fields are only overwritten when those elements
				// exist; otherwise they keep earlier values.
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

				// Detail (view-only) mode shows the unit text with an arrow; edit mode uses
				// setText instead.
				if(subclassType.equals("ViewMerchandiseDetail")){
					unitDropDown.setTextShowArrow(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
							.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
							.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString());
				}else{
					unitDropDown.setText(new StringBuilder().append(unitName).append(StringUtil.isStringEmpty(viceUnitName1) ? "" : "," + viceUnitName1)
							.append(StringUtil.isStringEmpty(viceUnitName2) ? "" : "," + viceUnitName2)
							.append(StringUtil.isStringEmpty(viceUnitName3) ? "" : "," + viceUnitName3).toString(),false);
				}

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


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {

		// Back is always consumed. An open photo pad is closed first, the detail view exits at
		// once, and edit mode asks before discarding unsaved input.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// isPriceLocked is true while the photo pad is on screen.
			if (isPriceLocked) {
				contentPad.hidden();
				isPriceLocked = false;
			} else {
				if(subclassType.equals("ViewMerchandiseDetail")){
					finish();
				}else {
					// Only the positive button finishes the activity; the negative one just closes
					// the dialog.
					confirm(getResources().getString(R.string.data_no_save_tip), "确认", "取消", (dialog, which) -> finishOnConfirm(dialog, which), (dialog, which) -> dismissDialog(dialog, which));
				}

			}
			return true;
		} else {

			return super.onKeyDown(keyCode, key);
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void finishOnConfirm(DialogInterface dialog, int which) {
		MerchandiseSaveActivity.this.finish();
	}
	/**
	 * Builds the photo pad. The clear option is offered only when an image URL is set.
	 */
	public void showContextPad() {

		contentPad = new ContentPad(this);
		contentPad.addButton("从图库选择", R.drawable.btn_select_photo,
				v-> pickFromGallery(v) , R.color.white);
		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				v->takePhoto(v) , R.color.white);
		if(StringUtil.isStringNotEmpty(imageUrl)){
			contentPad.addButton("清除该图片", R.drawable.btn_select_photo,
					v->clearPhoto(v) , R.color.white);
		}

		contentPad.addButton("取消", R.drawable.btn_cancel,
				v->cancelPad(v),R.color.text_color_two);
		contentPadView = contentPad.setup();
		// The pad window is added through WindowManager, so the add is posted to the UI thread.
		runOnUiThread(() -> showContextPadWindow());

		// Marks the pad as open so the next back press closes it instead of leaving.
		isPriceLocked = true;
		contentPad.setOutsideTouchEnable(true);

	}

	private void pickFromGallery(View v) {
		contentPad.hidden();
		Intent intent;
		intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 9 marks a gallery pick; 8 marks a camera shot.
		startActivityForResult(intent, 9);
	}

	private void takePhoto(View v) {
		contentPad.hidden();
		// From Android 6.0 on, a missing camera permission only shows a message. No permission
		// request is made and the camera is not started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
				alert(getString(R.string.camera_user_error));
				return;
			}
		}

		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to temp.jpg in the external storage root, not into the
		// result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				Environment.getExternalStorageDirectory(), "/temp.jpg")));
		startActivityForResult(intent, 8);

	}

	private void clearPhoto(View v) {
		contentPad.hidden();
		// Emptying imageUrl also removes the clear option the next time the pad is built.
		imageUrl = "";
		photoView.setImageResource(R.drawable.default_upload_photo);
	}

	private void cancelPad(View v) {
		contentPad.hidden();
		// Resetting the flag lets back go to the exit flow again.
		isPriceLocked = false;
	}

	private void showContextPadWindow() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Full-screen panel window that never takes key focus, so the back key still reaches this
		// activity's onKeyDown.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		params.gravity = Gravity.BOTTOM;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Alpha 140 of 255 leaves the panel background about 55% opaque.
		contentPadView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);

		wm.addView(contentPadView, params);

		isInitialized = true;
	}

	/**
	 * 打开价格管理页面
	 */
	private void openPriceActivity() {
		// 根据当前登录的用户版本来决定跳转的界面
		if (BusiUtil.getProductType() != 0
				&& BusiUtil.getProductType() != 1) {
			Intent intent = new Intent();
			intent.setAction(WiseActions.PriceManage_Action);
			intent.putExtra("MainUnitName",unitName);
			if(subclassType.equals("ViewMerchandiseDetail")){
				intent.putExtra("ShowDetail",true);
			}
			// Auxiliary names and ratios are sent only for units whose name is non-empty.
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

			// The four unit entities must already exist; this only fills them. Empty auxiliary
			// fields are passed through as they are.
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

			if(subclassType.equals("ViewMerchandiseDetail")){
				OrderProductPriceActivity.launchActivityForDetail(this, multiUnit, mainUnitEntity, secondUnitEntity, thirdUnitEntity, fourthUnitEntity);
			}else{
				OrderProductPriceActivity.launchActivityForEdit(this,1000,multiUnit, mainUnitEntity, secondUnitEntity, thirdUnitEntity, fourthUnitEntity);
			}

		}



	}



	private View contentPadView;
	private FormEditText nameEdit;

}
