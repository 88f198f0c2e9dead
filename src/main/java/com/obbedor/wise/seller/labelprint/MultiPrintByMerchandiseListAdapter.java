/*
 * Adapter that draws each product map as one row of the multi-label print list. It casts its
 * activity to MultiLabelPrintActivity, which holds the selection and the per-product counts that
 * each row reads and writes. getView inflates a new row on every call, fills the quantity control
 * from the activity's stored count and sends text edits back through updateSelectedCount. It sends
 * row taps to onProductItemClick. Which code is shown, whether images appear, and the SN and
 * disabled icons all depend on stored preferences and static BaseActivity flags.
 */
package com.obbedor.wise.seller.labelprint;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.NumberAddMinusInputView;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class MultiPrintByMerchandiseListAdapter extends ArrayAdapter<Map<String, Object>>{
	public static String snTag = "";
	/**
	 * Several keys share a value ("Property1" twice, "Id" for both detail ids, "SNManage" twice),
	 * so each pair reads the same map entry.
	 */
	public static String PARAM_PropertyList1 ="Property1";
	public static String PARAM_PropertyText1 ="Property1";
	public static String PARAM_PropertyText2 ="Property2";
	public static String PARAM_PropertyText3 ="Property3";
	public static String PARAM_PropertyText4 ="Property4";
	public static String PARAM_PropertyText5 ="Property5";
	public ImageView arrow_icon = null;
	public View rowView = null;
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductCode = "ProductCode";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductState = "ProductState";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_OldSaleUnitName = "OldSaleUnitName";
	public static String PARAM_ProductSalePrice = "ProductSalePrice";
	public static String PARAM_PFPrice = "PFPrice";
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_LowSalePrice = "LowSalePrice";
	public static String PARAM_StockCount = "StockCount";
	public static String PARAM_StoreWarnning = "StoreWarnning";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ProductRemark = "ProductRemark";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_UnitRatio = "UnitRatio";
	public static String PARAM_BarCode = "BarCode";
	public static String PARAM_StrPropertyValue = "StrPropertyValue";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_HighStock = "HighStock";
	public static String PARAM_LowerStock = "LowerStock";
	public static String PARAM_InitStockAmt = "InitStockAmt";
	public static String PARAM_InitStockCount = "InitStockCount";
	public static String PARAM_CurStoreCount = "CurStoreCount";
	public static String PARAM_AvailableStockCount = "AvailableStockCount";
	public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_SN_BusiDetailId = "BusiDetailId";
	public static String PARAM_LowStockCount = "LowStockCount";
	public static String PARAM_HighStockCount = "HighStockCount";
	public static String PARAM_BUY_DETAIL_ID = "Id";
	public static String PARAM_SALE_DETAIL_ID = "Id";
	public static String PARAM_IsSys = "IsSys";
	public static String PARAM_Ext1 = "Ext1";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_SN_MANAGE = "SNManage";

	MultiLabelPrintActivity printActivity = null;
	AsyncImageLoader imageLoader = null;
	Activity activity = null;
	private boolean loaded = false;
	private String warehouseId = "";

	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	public MultiPrintByMerchandiseListAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;

		// The constructor needs a MultiLabelPrintActivity; any other Activity throws
		// ClassCastException here.
		printActivity = (MultiLabelPrintActivity) activity;
		// The hide-picture flag is read once, when the adapter is built.
		imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
	}

	@Override
	@SuppressWarnings({"deprecation"})
	public View getView(int position, View convertView, ViewGroup parent) {
		//将产品信息放入商品列表
    	LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
		// convertView is ignored, so every call builds a new row and attaches new listeners.
		View rowView = inflater.inflate(R.layout.item_merchandise_select_list, null);

		final Map<String, Object> m = getItem(position);
		final TextView tvProductName;
		final ImageView ivProductDisabled;
		// Each row map must hold ProductId; a missing key throws NullPointerException here.
		final String productId = m.get(PARAM_ProductId).toString();

		//商品数量控件
		final NumberAddMinusInputView addMinusInputView = (NumberAddMinusInputView) rowView.findViewById(R.id.NumberAddMinusInputView);

		// A LABEL_COUNT_SETTING value above 0 caps the quantity at 1000; at 0 or unset, no maximum
		// is set here and the branch only logs.
		if (PreferenceUtils.getInt(BaseActivity.suffix + "LABEL_COUNT_SETTING", 0) > 0) {
			addMinusInputView.setMaxNumber(1000);
		} else {
			LogUtil.d("MultiPrintByMerchandiseListAdapter", "addMinusInputView数量不限制");
		}

		final RelativeLayout rlItemList = (RelativeLayout) rowView.findViewById(R.id.rl_item_main);

		// An Ext1 value of "1" gives a flat colour background and any other value gives the
		// drawable; without Ext1 the layout background stays.
		if (m.containsKey(PARAM_Ext1)) {
			if ("1".equals(m.get(PARAM_Ext1).toString())) {
				rlItemList.setBackgroundColor(printActivity.getResources().getColor(R.color.shake_dialog_confirm_unfocused));
			} else {
				rlItemList.setBackground(printActivity.getResources().getDrawable(R.drawable.add_quick_btn));
			}
		}

		//超出范围提示
		addMinusInputView.setOnDataOutRangeListener(() -> showOutOfRangeToast());

		//数量的监听
		addMinusInputView.setOnTextChangedListener((s, start, before, count) -> updateSelectedCount(productId, addMinusInputView, s, start, before, count));

		// A stored count of 0 leaves the field empty, and -1 falls back to the stock count. For
		// example, StockCount "3.7" gives intValue 3, which is used as is, while 1 or less gives
		// 1. Any other value is shown unchanged.
		int selectedCount = printActivity.getSelectedProductCount(productId);
		if (selectedCount == 0) {
			addMinusInputView.setCountEmpty();
		} else if (selectedCount == -1) {
			if(StringUtil.strToDouble(BusiUtil.getValueFromMap(m, PARAM_StockCount)).intValue() > 1){
				addMinusInputView.setCount(StringUtil.strToDouble(BusiUtil.getValueFromMap(m, PARAM_StockCount)).intValue());
			} else {
				addMinusInputView.setCount(1);
			}
		} else {
			addMinusInputView.setCount(printActivity.getSelectedProductCount(productId));
		}

		LinearLayout reSelect = (LinearLayout) rowView.findViewById(R.id.reSelectPrint);

		final ImageView check_icon = (ImageView) rowView.findViewById(R.id.check_icon);
		final View list_main = rowView.findViewById(R.id.list_main);
		// The position is captured by the lambda, so the tap reports the index this row was built
		// for.
		list_main.setOnClickListener((v) -> handleItemClick(position, v));

		// Selected products show the reselect area and the checked icon; others hide it and show
		// the unchecked icon.
		if (printActivity.hasSelectedProduct(productId)){
			reSelect.setVisibility(View.VISIBLE);
			check_icon.setImageResource(R.drawable.class_check);
		} else {
			reSelect.setVisibility(View.GONE);
			check_icon.setImageResource(R.drawable.class_uncheck);
		}

		tvProductName = (TextView) rowView.findViewById(R.id.productName);
		tvProductName.setText(BusiUtil.formatProductNameWithPropertyAndForm(
				BusiUtil.getValueFromMap(m, PARAM_ProductName), BusiUtil.getValueFromMap(m, PARAM_ProductForm),
				BusiUtil.getValueFromMap(m, PARAM_PropertyList)));

		final TextView tvProductCode = (TextView) rowView.findViewById(R.id.tvProductCode);
		String barCode = null;

		// A missing BarCode key throws NullPointerException, which is caught, so barCode stays
		// null and the code fallback below applies.
		try {
			barCode = m.get(PARAM_BarCode).toString();
		} catch (Exception e){
			e.printStackTrace();
		}

		// LABEL_PRINT_FIRST defaults to 1. With 2, the product code is shown and the barcode is
		// used if the code is empty; any other value puts the barcode first and falls back to the
		// code.
		if (PreferenceUtils.getInt(MultiLabelPrintActivity.suffix + "LABEL_PRINT_FIRST", 1) == 2) {
			if (StringUtil.isStringNotEmpty(m.get(PARAM_ProductCode).toString())){
				tvProductCode.setText(m.get(PARAM_ProductCode).toString());
			} else {
				tvProductCode.setText(barCode);
			}
		} else {
			if (StringUtil.isStringNotEmpty(barCode)) {
				tvProductCode.setText(barCode);
			} else {
				tvProductCode.setText(m.get(PARAM_ProductCode).toString());
			}
		}

		TextView tvSalePrice = (TextView) rowView.findViewById(R.id.tvIoCount);
		String sUnitName = m.get(PARAM_ProductUnitName).toString();
		// The price is formatted with MoneyDecimalDigits, and "/" plus the unit name is added only
		// when the unit name is non-empty.
		if (StringUtil.isStringNotEmpty(sUnitName)) {
			tvSalePrice.setText(StringUtil.parseMoneyView(m.get(PARAM_ProductSalePrice).toString(), BaseActivity.MoneyDecimalDigits) + "/" + sUnitName);
		} else {
			tvSalePrice.setText(StringUtil.parseMoneyView(m.get(PARAM_ProductSalePrice).toString(), BaseActivity.MoneyDecimalDigits));
		}

		//等于0是禁用
		ivProductDisabled = (ImageView) rowView.findViewById(R.id.disable_img);
		// A non-zero SNManage value marks an SN-managed product for both SN icon branches below.
		int snManageInt = StringUtil.StringToInt(m.get(PARAM_SNManage).toString());

		// With pictures hidden, the whole image area is removed, and the SN marker moves to the
		// disabled-icon slot further down.
		if(BaseActivity.isHidePicture){
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
		} else {
			rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);

			ImageView productImageImgView = (ImageView) rowView.findViewById(R.id.product_image);
			final String productImg = m.get(PARAM_ProductImg).toString();
			//查看大图
			productImageImgView.setOnClickListener((v) -> MultiPrintByMerchandiseListAdapter.showProductImage(productImg, v));

			// An empty image path skips loading, leaving whatever image the layout supplies.
			if (StringUtil.isStringNotEmpty(productImg)){
				imageLoader.loadDrawableByPicasso(productImageImgView, productImg, R.drawable.no_photo);
			}

			ImageView snIcon = (ImageView) rowView.findViewById(R.id.sn_icon);
			if (BaseActivity.isOpenSn && 0 != snManageInt) {
				snIcon.setVisibility(View.VISIBLE);
			} else {
				snIcon.setVisibility(View.GONE);
			}
		}

		//禁用时显示禁用图标，否则在隐藏图片且开启SN时显示SN图标
		if (0 == Integer.parseInt(m.get(PARAM_ProductState) + "")) {
			ivProductDisabled.setImageResource(R.drawable.disabled_icon);
			ivProductDisabled.setVisibility(View.VISIBLE);
			tvProductName.setTextColor(ContextCompat.getColor(activity, R.color.text_color_eight));
		} else {
			ivProductDisabled.setVisibility(View.INVISIBLE);
			tvProductName.setTextColor(ContextCompat.getColor(activity, R.color.text_color_two));

			// Enabled products reuse the disabled-icon slot for the SN icon, but only when
			// pictures are hidden, since the image area otherwise shows its own SN icon.
			if (BaseActivity.isHidePicture && BaseActivity.isOpenSn && 0 != snManageInt) {
				ivProductDisabled.setVisibility(View.VISIBLE);
				ivProductDisabled.setImageResource(R.drawable.product_sn_icon);
			} else {
				ivProductDisabled.setVisibility(View.INVISIBLE);
			}
		}

		return rowView;
	}

	//弹出超出范围提示
	private void showOutOfRangeToast() {
		AndroidUtil.showToast(printActivity.getResources().getString(R.string.outOfRange));
	}

	/**
	 * 对已选择的产品数量进行记录
	 *
	 * @param productId 商品ID
	 * @param addMinusInputView 增加数量控件
	 * @param editable 结果
	 */
	private void updateSelectedCount(String productId, NumberAddMinusInputView addMinusInputView, CharSequence editable, int start, int before, int count) {
		// An empty field records the product as empty and stores count 0, so clearing the text
		// does not keep the old count.
		if (StringUtil.isStringEmpty(editable.toString())) {
			printActivity.getIsSelectedProductEditTextEmptyMap().put(productId, true);
			printActivity.setSelectedProductCount(productId, 0);
		} else {
			printActivity.getIsSelectedProductEditTextEmptyMap().put(productId, false);
			// The count comes from the control rather than from the edited text, so both must
			// agree when this listener runs.
			printActivity.setSelectedProductCount(productId, Integer.valueOf(addMinusInputView.getCount()));
		}
	}

	/**
	 * 列表商品点击
	 */
	private void handleItemClick(int position, View v) {
		// The view is not used; only the position is passed to the activity.
		printActivity.onProductItemClick(position);
	}

	/**
	 * 显示商品图片
	 *
	 * @param productImg 商品图片
	 */
	private static void showProductImage(String productImg, View v) {
		// The image opens through the static BaseActivity.baseAct, not through this adapter's own
		// activity.
		BaseActivity.baseAct.showProductImage(productImg);
	}
}
