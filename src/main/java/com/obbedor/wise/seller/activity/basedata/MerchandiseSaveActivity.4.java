package com.obbedor.wise.seller.activity.basedata;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaveActivity extends BaseActivity implements
		View.OnClickListener, AsyncImageLoader.ImageCallback {


	SaleAndStorageBusiness saleAndStorageBusiness;

	private DropDownView unitDropDown;//单位下拉控件

	private EditText barCodeEdit;

	int currentIndex;
	private String mainUnitId;/*主单位ID*/
	private String brandId;/*辅单位1ID*/
	private String productCodeText;/*辅单位2ID*/
	private String brandText;/*辅单位3ID*/
	private String unitName;
	private String viceUnitName1;
	private String viceUnitName2;
	private String viceUnitName3;
	private double purchasePrice;
	private double pfPriceValue;
	private double lowPriceValue;

	public static JSONArray unitJSONArray = null;
	private LinearLayout notMultiUnitPriceLayout;
	private LinearLayout barcodeLayout;

	private ContentPad contentPad;

	private View contentPadView;

	private LinearLayout multiUnitBarCodeLayout;
	private LinearLayout managePriceLayout;

	private boolean isImageChanged;
	String imagePath;
	private ImageView photoImageView;

	JSONArray columnArray;
	private FormEditText productNameEdit;
	JSONArray baseInitStockArray;

	private boolean hasChanged;
	int pageMode;

	Drawable defaultImage;

	AsyncImageLoader imageLoader;

	private boolean isMultiUnit;

    //五价管理用的各单位UnitEntity
    private UnitEntity baseUnitEntity,secondUnitEntity,thirdUnitEntity,fourthUnitEntity;

	/**
	 * 通过activity传递的intent来进行处理
	 * @param data
     */
    private void applyUnitResult(Intent data){
        // Rebuilds the unit list from scratch: slot i reuses the existing object at index i when
        // there is one, so keys not set here (such as BarCode or prices) stay. Any unit not
        // re-added is dropped when the array is replaced at the end. unitJSONArray must not be
        // null here.
        JSONArray array = new JSONArray();
        if(isMultiUnit){
            mainUnitId = data.getStringExtra("MainUnitId");
            currentIndex = data.getIntExtra("IsDecimal",1);
            unitName = data.getStringExtra("MainUnitName");
            if(StringUtil.isStringNotEmpty(mainUnitId)){
                try {
                    // Each slot is filled only when its unit id is non-empty, so later units move
                    // down. For example, with vice unit 1 empty and vice unit 2 set, vice unit 2
                    // lands at index 1 of the new array but is merged from the old object at index
                    // 2.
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
            brandId = data.getStringExtra("Vice1UnitId");
            // A missing ratio extra becomes 0 rather than failing.
            purchasePrice = data.getDoubleExtra("Time1",0);
            viceUnitName1 = data.getStringExtra("ViceUnitName1");
            if(StringUtil.isStringNotEmpty(brandId)){
                try {
                    if(unitJSONArray.length()>1){
                        unitJSONArray.getJSONObject(1).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(1).put("UnitId", brandId);
                        unitJSONArray.getJSONObject(1).put("UnitRatio", purchasePrice);
                        unitJSONArray.getJSONObject(1).put("UnitName", viceUnitName1);
                        array.put(unitJSONArray.getJSONObject(1));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", brandId);
                        object.put("UnitRatio", purchasePrice);
                        object.put("UnitName", viceUnitName1);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            productCodeText = data.getStringExtra("Vice2UnitId");
            pfPriceValue = data.getDoubleExtra("Time2",0);
            viceUnitName2 = data.getStringExtra("ViceUnitName2");
            if(StringUtil.isStringNotEmpty(productCodeText)){
                try {
                    if(unitJSONArray.length()>2){
                        unitJSONArray.getJSONObject(2).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(2).put("UnitId", productCodeText);
                        unitJSONArray.getJSONObject(2).put("UnitRatio", pfPriceValue);
                        unitJSONArray.getJSONObject(2).put("UnitName", viceUnitName2);
                        array.put(unitJSONArray.getJSONObject(2));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", productCodeText);
                        object.put("UnitRatio", pfPriceValue);
                        object.put("UnitName", viceUnitName2);
                        array.put(object);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            brandText = data.getStringExtra("Vice3UnitId");
            lowPriceValue = data.getDoubleExtra("Time3",0);
            viceUnitName3 = data.getStringExtra("ViceUnitName3");
            if(StringUtil.isStringNotEmpty(brandText)){
                try {
                    if(unitJSONArray.length()>3){
                        unitJSONArray.getJSONObject(3).put("IsMainUnit", false);
                        unitJSONArray.getJSONObject(3).put("UnitId", brandText);
                        unitJSONArray.getJSONObject(3).put("UnitRatio", lowPriceValue);
                        unitJSONArray.getJSONObject(3).put("UnitName", viceUnitName3);
                        array.put(unitJSONArray.getJSONObject(3));
                    }else{
                        JSONObject object = new JSONObject();
                        object.put("IsMainUnit", false);
                        object.put("UnitId", brandText);
                        object.put("UnitRatio", lowPriceValue);
                        object.put("UnitName", viceUnitName3);
                        array.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Re-reads the names from the intent, so the label always matches what the picker
            // returned, even for slots skipped above.
            unitName = data.getStringExtra("MainUnitName");
            viceUnitName1 = data.getStringExtra("ViceUnitName1");
            viceUnitName2 = data.getStringExtra("ViceUnitName2");
            viceUnitName3 = data.getStringExtra("ViceUnitName3");
            // Label is the main name followed by the non-empty vice names, comma-separated, e.g.
            // "Box" + "Pack" gives "Box,Pack".
            unitDropDown.setText(unitName
                    +(StringUtil.isStringEmpty(viceUnitName1)?"":","+viceUnitName1)
                    +(StringUtil.isStringEmpty(viceUnitName2)?"":","+viceUnitName2)
                    +(StringUtil.isStringEmpty(viceUnitName3)?"":","+viceUnitName3),true);
            notMultiUnitPriceLayout.setVisibility(View.GONE);
            barcodeLayout.setVisibility(View.GONE);
            multiUnitBarCodeLayout.setVisibility(View.VISIBLE);
            // The price manager is shown when the user has any price permission or client rank
            // pricing is on. Otherwise it is hidden.
            if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)||
                    BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)||BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)||
                    BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)||UserLoginInfo.getInstances().isOpenClientRankPrice()){
                managePriceLayout.setVisibility(View.VISIBLE);
            }else{
                managePriceLayout.setVisibility(View.GONE);
            }

        }else{
            mainUnitId = data.getStringExtra("MainUnitId");
            currentIndex = data.getIntExtra(UnitListAdapter.PARAM_IsDecimal,1);
            unitName = data.getStringExtra("MainUnitName");
            unitDropDown.setText(unitName,true);
            notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
            // With client rank pricing, the price manager takes the place of the single-unit price
            // fields.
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
        // Static, so the new list is visible to every instance of this activity and to other
        // classes reading it.
        unitJSONArray = array;
        LogUtil.d("1234569797", ""+unitJSONArray);
    }


	/**
	 * More than one entry means multi-unit. Slots 1 to 3 are read by position as vice units 1 to
	 * 3, so the array order must match that.
	 */
	private void applyUnitJsonData() {
		try {
			((LinearLayout) findViewById(R.id.barcode_top)).setVisibility(View.GONE);
			if (unitJSONArray != null && unitJSONArray.length() > 1) {
				int length=unitJSONArray.length();
				// No break, so the last entry flagged as main decides currentIndex.
				for(int i=0;i<length;i++){
					int curUnit=unitJSONArray.getJSONObject(i).getInt("IsMainUnit");
					if(1==curUnit){
						currentIndex=unitJSONArray.getJSONObject(i).getInt(UnitListAdapter.PARAM_IsDecimal);
					}
				}
				isMultiUnit = true;
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				brandId = unitJSONArray.getJSONObject(1).getString("UnitId");
				purchasePrice = unitJSONArray.getJSONObject(1).getDouble("UnitRatio");
				viceUnitName1 = unitJSONArray.getJSONObject(1).getString("UnitName");
				// Vice units 2 and 3 are optional. When absent, their fields keep whatever values
				// they held before.
				if(unitJSONArray.length()>2){
					productCodeText = unitJSONArray.getJSONObject(2).getString("UnitId");
					pfPriceValue = unitJSONArray.getJSONObject(2).getDouble("UnitRatio");
					viceUnitName2 = unitJSONArray.getJSONObject(2).getString("UnitName");
				}
				if(unitJSONArray.length()>3){
					brandText = unitJSONArray.getJSONObject(3).getString("UnitId");
					lowPriceValue = unitJSONArray.getJSONObject(3).getDouble("UnitRatio");
					viceUnitName3 = unitJSONArray.getJSONObject(3).getString("UnitName");
				}
				// In detail view the label is shown with an arrow; elsewhere it is set with the
				// false flag.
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
				isMultiUnit = false;
				// Single-unit path. With an empty array, getJSONObject(0) throws JSONException,
				// which the catch absorbs, so none of the views below are updated.
				mainUnitId = unitJSONArray.getJSONObject(0).getString("UnitId");
				unitName = unitJSONArray.getJSONObject(0).getString("UnitName");
				unitDropDown.setText(unitName,false);
				unitDropDown.setClickable(false);
				// When client rank pricing is on, the current layout visibility is left unchanged.
				if(!UserLoginInfo.getInstances().isOpenClientRankPrice()){
					notMultiUnitPriceLayout.setVisibility(View.VISIBLE);
					managePriceLayout.setVisibility(View.GONE);
				}
				barcodeLayout.setVisibility(View.GONE);
				TextView bar_code_lable = (TextView)findViewById(R.id.bar_code_lable);
				TextView multi_property = (TextView)findViewById(R.id.multi_property);
				TextView stop_btn = (TextView)findViewById(R.id.stop);

				// Fields in this branch are filled from entry 0 and set read-only with
				// setState(false, false).
				productNameEdit = (FormEditText)findViewById(R.id.barcode_nomulti);
				productNameEdit.setText(unitJSONArray.getJSONObject(0).getString("BarCode"));
				productNameEdit.setState(false, false);
				productNameEdit.setVisibility(View.VISIBLE);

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
				// With client rank pricing the multi-unit layout stays as it was; otherwise it is
				// hidden.
				if(!UserLoginInfo.getInstances().isOpenClientRankPrice()){
					multiUnitBarCodeLayout.setVisibility(View.GONE);
				}
				findViewById(R.id.bar_code_btn).setVisibility(View.GONE);
				currentIndex = unitJSONArray.getJSONObject(0).getInt(UnitListAdapter.PARAM_IsDecimal);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back-key priority: close the photo pad if it is open, leave directly in detail view,
	 * otherwise ask before discarding unsaved data. Back is always consumed; other keys go to the
	 * base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// isImageChanged tracks whether the photo pad is showing. It is cleared here and by
			// the pad's cancel button.
			if(isImageChanged)
			{
				contentPad.hidden();
				isImageChanged = false;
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
	 * Builds a bottom overlay with photo actions. Request code 9 means gallery and 8 means camera,
	 * and the result handler must use the same codes.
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
						Intent in = new Intent(Intent.ACTION_PICK, null);
						in.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(in, 9);
					}
				}, R.color.white);

		contentPad.addButton("拍照", R.drawable.btn_select_photo,
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						contentPad.hidden();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its output to temp.jpg in the external storage root,
						// so the camera result has to be read from that file instead of from the
						// returned intent.
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"/temp.jpg")));
						startActivityForResult(intent, 8);
					}
				}, R.color.white);


		// "Clear" is offered only when an image is set. Clearing empties imagePath and restores
		// the placeholder.
		if(StringUtil.isStringNotEmpty(imagePath)){
			contentPad.addButton("清除该图片", R.drawable.btn_select_photo,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							contentPad.hidden();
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
						isImageChanged = false;
					}
				}, R.color.text_color_two);

		contentPadView = contentPad.setup();

		// The overlay is a separate application-panel window added through WindowManager.
		// FLAG_NOT_FOCUSABLE leaves key focus with the activity, which lets onKeyDown close the
		// pad.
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
				// Alpha 140 of 255 makes the panel background about 55% opaque.
				contentPadView.findViewById(R.id.contentpdpanel)
						.getBackground().setAlpha(140);

				wm.addView(contentPadView, wmParams);

				// Marks the form as changed as soon as the pad is shown, even when no photo is
				// picked.
				hasChanged = true;
			}

		});
		// Set before the posted runnable may run, so a back press right away still closes the pad
		// rather than the screen.
		isImageChanged = true;
		contentPad.setOutsideTouchEnable(true);
	}

	/**
	 * 打开五价管理
	 */
	private void openPriceEditor() {
		// When product type is 0 and client rank pricing is on, the entity-based editor is used.
		// Otherwise the editor is started through an action intent with names and ratios. The four
		// UnitEntity fields must already exist before this call.
		if(BusiUtil.getProductType() == 0 && UserLoginInfo.getInstances().isOpenClientRankPrice()){
            //设置传递进UnitEntity的值
            baseUnitEntity.setUnitId(mainUnitId);
            baseUnitEntity.setUnitName(unitName);

            secondUnitEntity.setUnitName(viceUnitName1);
            secondUnitEntity.setUnitId(brandId);
            // The ratio fields are passed as UnitRatio, matching how they are stored in
            // unitJSONArray.
            secondUnitEntity.setUnitRatio(purchasePrice);

            thirdUnitEntity.setUnitName(viceUnitName2);
            thirdUnitEntity.setUnitId(productCodeText);
            thirdUnitEntity.setUnitRatio(pfPriceValue);

            fourthUnitEntity.setUnitName(viceUnitName3);
            fourthUnitEntity.setUnitId(brandText);
            fourthUnitEntity.setUnitRatio(lowPriceValue);
            fillUnitInfo();
			// Detail view opens the editor without a request code, so no result returns. Edit mode
			// waits for result 1000.
			if(subclassType.equals("ViewMerchandiseDetail")){
				OrderProductPriceActivity.launchActivityForDetail(MerchandiseSaveActivity.this,isMultiUnit,baseUnitEntity,secondUnitEntity,thirdUnitEntity,fourthUnitEntity);
			}else{
				OrderProductPriceActivity.launchActivityForEdit(MerchandiseSaveActivity.this, 1000,isMultiUnit,baseUnitEntity,secondUnitEntity,thirdUnitEntity,fourthUnitEntity);
			}
		}else{
			Intent intent = new Intent();
			intent.setAction(WiseActions.PriceManage_Action);
			intent.putExtra("MainUnitName", unitName);
			if(subclassType.equals("ViewMerchandiseDetail")){
				intent.putExtra("ShowDetail", true);
			}
			// Vice unit extras are sent only for non-empty names, so the editor sees units 1 to 3
			// only when they exist.
			if(StringUtil.isStringNotEmpty(viceUnitName1)){
				intent.putExtra("ViceUnitName1",viceUnitName1);
				LogUtil.d("123444444444", purchasePrice+"123");
				intent.putExtra("ViceUnitTime1", purchasePrice);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName2)){
				intent.putExtra("ViceUnitName2",viceUnitName2);
				intent.putExtra("ViceUnitTime2", pfPriceValue);
			}
			if(StringUtil.isStringNotEmpty(viceUnitName3)){
				intent.putExtra("ViceUnitName3",viceUnitName3);
				intent.putExtra("ViceUnitTime3", lowPriceValue);
			}
			// Same request code 1000 as the entity-based edit path, so one result branch handles
			// both editors.
			startActivityForResult(intent, 1000);
		}
	}

}
