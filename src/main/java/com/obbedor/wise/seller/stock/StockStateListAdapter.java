/*
 * Binds each stock row, a map read through the PARAM_ keys, into a recycled list item that shows
 * name, stock count, a money total, in/out counts, period counts, image, serial icon and a
 * disabled marker. getView reuses a ViewHolder kept in the row view's tag, then reads each value
 * with BusiUtil.getValueFromMap and formats counts with the unit name. Labels and visibility are
 * chosen by static flags on BaseActivity, LoginActivity, UserLoginInfo and
 * OrderStockQueryActivity, plus the host activity's chosen time range. Binding runs inside one try
 * block, so an exception is printed and the view is returned only partly bound.
 */
package com.obbedor.wise.seller.stock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.util.List;
import java.util.Map;

/**
 * The resource id passed to super is 0 because getView inflates its own layout and never calls the
 * ArrayAdapter default.
 */
public class StockStateListAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * Used for colour lookups and to check whether the host is an OrderStockQueryActivity; it is
	 * the same object as getContext(), since the constructor passes it to super.
	 */
	Activity activity = null;
	/**
	 * Created once per adapter. It takes the value of BaseActivity.isHidePicture at construction,
	 * while getView checks that flag again on every bind.
	 */
	AsyncImageLoader imageLoader = null;
	private boolean editable = false;

	/**
	 * Map keys used to read each row. They are public static and not final, so their values must
	 * keep matching the keys in the item maps.
	 */
	public static String PARAM_productid =  "productid";
	public static String PARAM_productname =  "productname";
	public static String PARAM_unitname = "mainunitname";// 主计量单位名称
	public static String PARAM_inputstockcount = "instockcount";//入库数量
	public static String PARAM_productcost = "productcost";//成本
	public static String PARAM_productstate = "productstate";//状态
	public static String PARAM_stockcount = "currentstockcount";//当前库存数量
	public static String PARAM_productimg = "productimg";
	public static String PARAM_outputstockcount = "outstockcount";//出库数量
	public static String PARAM_previousperiodstockcount = "previousperiodstockcount";//上个周期库存数量
	public static String PARAM_currentperiodstockcount = "currentperiodstockcount";//当前周期库存数量
	public static String PARAM_productform = "productform";//规格
	public static String PARAM_productamt = "productamt";//库存总额
	public static String PARAM_salepriceamt = "salepriceamt";//零售价总额
	public static String PARAM_isdecimal = "isdecimal"; //是否小数
	public static String PARAM_SNManage = "snmanage";
	public static String PARAM_propertytext = "property_mobile";// 自定义属性
	public static String PARAM_availablestockstr="availablestockstr";//可用库存数
	public static String PARAM_initstockcount="initstockcount";//期初库存量
	public static String PARAM_mainpfpricestr="mainpfprice"; //批发价
	public static String PARAM_mainsalepricestr="mainsaleprice";//零售价
	public static String PARAM_orderstockstr="orderstockstr";//订单占用库存量
	public static String PARAM_winstockcountstr="winstockcountstr";//订单收货在途量
	public static String PARAM_woutstockcountstr="woutstockcountstr";//订单发货在途量
	public static String PARAM_onstock="onstock";

	public static String PARAM_OrderStock = "orderstock";

	public StockStateListAdapter(Activity activity,  List<Map<String, Object>> items, boolean editable) {
		super(activity, 0, items);
		this.activity = activity;

		// The flag read here is fixed for this loader's life. A later change to isHidePicture only
		// takes effect through the check in getView.
		imageLoader = new AsyncImageLoader(activity,BaseActivity.isHidePicture);
		this.editable = editable;
	}

	/**
	 * Caches every findViewById result once per inflated row. getView then rebinds through these
	 * fields without searching the view tree again.
	 */
	static class ViewHolder {
		View itemView;
		ImageView productImage;
		ImageView snIcon;
		LinearLayout productImageLayout;
		TextView productName;
		TextView stockCountLabel;
		TextView stockCount;
		TextView stockAmtLabel;
		TextView stockAmt;
		LinearLayout stockLayout;
		LinearLayout allInfoLayout; //全时间库存
		TextView previousDurationCountLabel; // 上期
		TextView previousDurationCountView;
		LinearLayout previousDurationCountLayout;
		TextView outCountLabel;//出库
		TextView outCount;
		TextView inCountLabel;
		TextView inCount;
		TextView currentDurationCountLabel; // 当期
		TextView currentDurationCountView;
		LinearLayout currentDurationCountLayout;
		ImageView disableImg;

		ViewHolder(View parent){
			this.itemView = parent;
			productImage = (ImageView)parent.findViewById(R.id.product_image);
			snIcon = (ImageView) parent.findViewById(R.id.sn_icon);
			productImageLayout = (LinearLayout)parent.findViewById(R.id.product_image_ll);
			productName = (TextView)parent.findViewById(R.id.product_name);
			stockCountLabel = (TextView)parent.findViewById(R.id.stock_count_label);
			stockCount = (TextView)parent.findViewById(R.id.stock_count);
			stockAmtLabel = (TextView)parent.findViewById(R.id.stock_amt_label);
			stockAmt = (TextView)parent.findViewById(R.id.stock_amt);
			stockLayout = (LinearLayout)parent.findViewById(R.id.ll_stock);
			allInfoLayout = (LinearLayout)parent.findViewById(R.id.all_info_ll);

			//上期
			previousDurationCountLabel = (TextView)parent.findViewById(R.id.previous_duration_count_label);
			previousDurationCountView = (TextView)parent.findViewById(R.id.previous_duration_count_view);
			previousDurationCountLayout = (LinearLayout)parent.findViewById(R.id.previous_duration_count_ll);

			//出库 入库
			outCountLabel = (TextView)parent.findViewById(R.id.out_count_label);
			outCount = (TextView)parent.findViewById(R.id.out_count);
			inCountLabel = (TextView)parent.findViewById(R.id.in_count_label);
			inCount = (TextView)parent.findViewById(R.id.in_count);

			//当期
			currentDurationCountLabel = (TextView)parent.findViewById(R.id.current_duration_count_label);
			currentDurationCountView = (TextView)parent.findViewById(R.id.current_duration_count_view);
			currentDurationCountLayout = (LinearLayout)parent.findViewById(R.id.current_duration_count_ll);

			disableImg = (ImageView)parent.findViewById(R.id.disable_img);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		String unitName = "";
		String inputStockCount = "";
		String productState = "";
		String stockCount = "";
		String outputStockCount = "";
		String previousperiodstockcount = "";
		String currentperiodstockcount = "";

		String productAmt = "";
		String salePriceAmt = "";

		String productName = "";
		String productImgUrl = "";
		String productProperties = "";

		String productForm = "";
		String SNManage  = "";



		try {
			ViewHolder holder = null;
			// A recycled view always carries a ViewHolder, because every view this adapter
			// inflates gets one set as its tag below.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}else{
				// The cast holds because the constructor takes an Activity. Inflating with a null
				// root means the item layout's root gets no layout params from the list.
				convertView = ((Activity)getContext()).getLayoutInflater()
						.inflate(R.layout.stock_state_list_item, null);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			Map<String, Object> item = getItem(position);

			ImageView imageView = holder.productImage;
			TextView productNameView = holder.productName;
			TextView stockCountView = holder.stockCount;
			TextView stockCountLabelView = holder.stockCountLabel; //可用库存 / 库存数量
			TextView stockAmtView = holder.stockAmt;
			TextView stockAmtLabelView = holder.stockAmtLabel; //零售价总额 / 库存总额
			// 出库
			TextView outCountView = holder.outCount;
			TextView previousDurationCountView = holder.previousDurationCountView; // 上期
			TextView currentDurationCountView = holder.currentDurationCountView; // 当期
			TextView outCountLabelView = holder.outCountLabel; //出库
			// 入库
			TextView inCountView = holder.inCount;
			TextView inCountLabelView = holder.inCountLabel;

			TextView previousDurationCountLabelView = holder.previousDurationCountLabel; // 上期label
			TextView currentDurationCountLabelView = holder.currentDurationCountLabel;   // 当期label

			ImageView disableImage = holder.disableImg;

			unitName = BusiUtil.getValueFromMap(item, PARAM_unitname);
			inputStockCount = BusiUtil.getValueFromMap(item,PARAM_inputstockcount);
			// Counts go through getStockCount here and later through getCountByUnit again, so the
			// display depends on both helpers in that order.
			inputStockCount = StringUtil.getStockCount(inputStockCount);

			productState = BusiUtil.getValueFromMap(item,PARAM_productstate);
			stockCount = BusiUtil.getValueFromMap(item,PARAM_stockcount);
			stockCount = StringUtil.getStockCount(stockCount);

			outputStockCount = BusiUtil.getValueFromMap(item, PARAM_outputstockcount);
			outputStockCount = StringUtil.getStockCount(outputStockCount);

			previousperiodstockcount = BusiUtil.getValueFromMap(item, PARAM_previousperiodstockcount);
			previousperiodstockcount = StringUtil.getStockCount(previousperiodstockcount);

			currentperiodstockcount = BusiUtil.getValueFromMap(item, PARAM_currentperiodstockcount);
			currentperiodstockcount = StringUtil.getStockCount(currentperiodstockcount);

			productAmt = BusiUtil.getValueFromMap(item, PARAM_productamt);
			salePriceAmt = BusiUtil.getValueFromMap(item, PARAM_salepriceamt);

			productName = BusiUtil.getValueFromMap(item, PARAM_productname);
			productImgUrl = BusiUtil.getValueFromMap(item,PARAM_productimg);
			productForm = BusiUtil.getValueFromMap(item,PARAM_productform);
			productProperties = BusiUtil.getValueFromMap(item, PARAM_propertytext);
			// Turns the raw property text into display form. An empty result leaves the name line
			// without a property suffix.
			productProperties = BusiUtil.formatPropertyList(productProperties);
			SNManage = BusiUtil.getValueFromMap(item,PARAM_SNManage);


			//出入库未开启、未开启多仓库且可录入期初, 或产品类型为2时显示库存数量, 否则显示可用库存
			if((BaseActivity.IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && LoginActivity.IsCanEditData)
					|| BusiUtil.getProductType() == 2
					)	//库存数量
			{
				// Shows the full stock count from currentstockcount when IO is off,
				// multi-warehouse is off and data can be edited, or when the product type is 2.
				// Otherwise it shows available stock from availablestockstr. For example, IsOpenIO
				// of 1 with product type 1 takes the else branch. Both values are formatted by the
				// row's isdecimal flag and the user's count decimal digits.
				stockCountLabelView.setText("库存数量：");
				stockCount = BusiUtil.getValueFromMap(item, PARAM_stockcount);
				stockCount = StringUtil.getCountByUnit(stockCount,
						BusiUtil.getValueFromMap(item, PARAM_isdecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits());
			}else{
				stockCountLabelView.setText("可用库存：");

				stockCount = BusiUtil.getValueFromMap(item, PARAM_availablestockstr);
				stockCount = StringUtil.getCountByUnit(stockCount,
						BusiUtil.getValueFromMap(item, PARAM_isdecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits());
			}

			// The unit name is appended with no separator, so a count of 12 with unit "box" shows
			// "12box".
			stockCountView.setText(stockCount + unitName);

			// The stock count and money line are shown only in online pattern.
			if(!BusiUtil.isOnlinePattern()){
				holder.stockLayout.setVisibility(View.GONE);
			}else {
				holder.stockLayout.setVisibility(View.VISIBLE);
			}

			// An empty or "0" totalShowType shows the cost-based stock total, and any other value
			// shows the retail total. Each is shown only with its price permission, and without it
			// the text is "-".
			boolean isMoneyShow =  StringUtil.isStringEmpty(OrderStockQueryActivity.totalShowType) || "0".equals(OrderStockQueryActivity.totalShowType);

			if(isMoneyShow){ // 库存总额
				stockAmtLabelView.setText("库存总额：");
				if (BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice))
					stockAmtView.setText(StringUtil.parseMoneyView(productAmt, BaseActivity.MoneyDecimalDigits));
				else
					stockAmtView.setText("-");
			}else{
				stockAmtLabelView.setText("零售价总额：");
				if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
					stockAmtView.setText(StringUtil.parseMoneyView(salePriceAmt, BaseActivity.MoneyDecimalDigits));
				else
					stockAmtView.setText("-");
			}


			// 根据选择的时间范围处理库存明细显示
			if(activity instanceof OrderStockQueryActivity &&
					((OrderStockQueryActivity) activity).getChooseTime().type != 5){ //非全时间情况

				// Only an OrderStockQueryActivity host with a time type other than 5 shows
				// previous and current period counts. Any other host activity always gets the
				// all-time block.
				holder.allInfoLayout.setVisibility(View.GONE);
				holder.previousDurationCountLayout.setVisibility(View.VISIBLE);
				holder.currentDurationCountLayout.setVisibility(View.VISIBLE);

				// Period counts are first passed through getStockCount when read, then formatted
				// by unit here, like the other quantities.
				String previousCount = StringUtil.getCountByUnit(previousperiodstockcount,
						BusiUtil.getValueFromMap(item, PARAM_isdecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits());

				String currentCount = StringUtil.getCountByUnit(currentperiodstockcount,
						BusiUtil.getValueFromMap(item, PARAM_isdecimal),
						UserLoginInfo.getInstances().getCountDecimalDigits());

				previousDurationCountView.setText(previousCount + unitName);
				currentDurationCountView.setText(currentCount + unitName);
			}else{
				holder.allInfoLayout.setVisibility(View.VISIBLE);
				holder.previousDurationCountLayout.setVisibility(View.GONE);
				holder.currentDurationCountLayout.setVisibility(View.GONE);
			}

			// The in and out counts are set on every bind, whichever block is visible. This way a
			// recycled row switching layouts never shows stale numbers.
			String outStockCount = StringUtil.getCountByUnit(outputStockCount,
					BusiUtil.getValueFromMap(item, PARAM_isdecimal),
					UserLoginInfo.getInstances().getCountDecimalDigits()); // 出库数量

			String inStockCount = StringUtil.getCountByUnit(inputStockCount,
					BusiUtil.getValueFromMap(item, PARAM_isdecimal),
					UserLoginInfo.getInstances().getCountDecimalDigits()); // 入库数量


			outCountView.setText(outStockCount + unitName);
			inCountView.setText(inStockCount + unitName);


			// Joins the name, spec and properties with "/", skipping empty parts. A name "Tea"
			// with spec "500g" and no properties shows "Tea/500g".
			productNameView.setText(productName+
					(StringUtil.isStringEmpty(productForm) ? "":"/" + productForm) +
					(StringUtil.isStringEmpty(productProperties) ? "" : "/" + productProperties));

			//图片
			if (BaseActivity.isHidePicture) {
				// When pictures are hidden, the image, its click listener and the serial icon are
				// not rebound for this row.
				holder.productImageLayout.setVisibility(View.GONE);
			} else {
				holder.productImageLayout.setVisibility(View.VISIBLE);
				// A non-empty URL loads through Picasso with no_photo as its placeholder. An empty
				// one sets no_photo directly, so a recycled row does not keep another product's
				// image.
				if (StringUtil.isStringNotEmpty(productImgUrl))
					imageLoader.loadDrawableByPicasso(imageView, productImgUrl,
							R.drawable.no_photo);
				else {
					imageView.setImageResource(R.drawable.no_photo);
				}

				// The listener is replaced on every bind and captures this row's URL. A recycled
				// image view therefore opens the current product, not the one it showed before.
				final String imageUrl = productImgUrl;
				imageView.setOnClickListener(v -> {
            	openProductImage(imageUrl, v);
        });

				ImageView snIcon = holder.snIcon;

				// The serial icon shows only when serial numbers are enabled app-wide and this
				// row's snmanage value is anything other than "0".
				if(BaseActivity.isOpenSn && !SNManage.equals("0"))
				{
					snIcon.setVisibility(View.VISIBLE);

				}
				else
				{
					snIcon.setVisibility(View.GONE);
				}
			}

			// A productstate of "0" marks a disabled product: the disabled icon is shown and every
			// text uses text_color_eight. Both branches set the colour of every view, because
			// recycled rows would otherwise keep the grey from an earlier disabled product.
			if ("0".equals(productState)) {
				disableImage.setImageResource(R.drawable.disabled_icon);
				disableImage.setVisibility(View.VISIBLE);

				//设置全部字体的颜色,与启用的字体颜色不一样
				productNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stockCountLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stockCountView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stockAmtLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stockAmtView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

				// 区域
				holder.outCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.outCount.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.inCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.inCount.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.previousDurationCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.previousDurationCountView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.currentDurationCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				holder.currentDurationCountView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so enabled and disabled rows
				// keep the same layout.
				disableImage.setVisibility(View.INVISIBLE);
				productNameView.setTextColor(activity.getResources().getColor(R.color.form_label));
				stockCountLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				stockCountView.setTextColor(activity.getResources().getColor(R.color.form_label));
				stockAmtLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				stockAmtView.setTextColor(activity.getResources().getColor(R.color.form_label));

				// 区域
				holder.outCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				holder.outCount.setTextColor(activity.getResources().getColor(R.color.form_label));
				holder.inCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				holder.inCount.setTextColor(activity.getResources().getColor(R.color.form_label));
				holder.previousDurationCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				holder.previousDurationCountView.setTextColor(activity.getResources().getColor(R.color.form_label));
				holder.currentDurationCountLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				holder.currentDurationCountView.setTextColor(activity.getResources().getColor(R.color.form_label));
			}

		} catch (Exception e) {
			// Any binding failure is only printed. The row is still returned with whatever fields
			// were set before the failure.
			e.printStackTrace();
		}

		return convertView;
	}


	/**
	 * Shows the image through the shared static BaseActivity.baseAct instead of this adapter's
	 * activity, so it needs that static to be set when the image is tapped.
	 */
	private static void openProductImage(String productImgUrl,View v)
	{
		BaseActivity.baseAct.showProductImage(productImgUrl);
	}

}
