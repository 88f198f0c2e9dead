/*
 * Builds each row of a product stock-state list from string-keyed maps. A row shows the name with
 * form and properties, a stock count, a money total, out and in counts, an optional image and a
 * disabled look. Which count and total appear, and whether the stock and detail blocks show,
 * depends on static state read at draw time from BaseActivity, LoginActivity, StockStateActivity,
 * OrderStockQueryActivity, UserLoginInfo and BusiUtil, so a screen must set that state before the
 * list is drawn or redrawn. Counts pass through StringUtil.getCountByUnit with the row's isdecimal
 * value and the login's decimal digits.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.report.stockstate.StockStateActivity;
import com.obbedor.wise.seller.order.stock.OrderStockQueryActivity;

import java.util.List;
import java.util.Map;

public class StockStateListAdapter extends ArrayAdapter<Map<String, Object>>{

	/**
	 * Map keys read from each row. As public non-final statics, reassigning one changes what every
	 * instance reads.
	 */
	public static String PARAM_unitname = "mainunitname";
	public static String PARAM_inputstockcount = "instockcount";
	public static String PARAM_productstate = "productstate";//商品状态:0.停用
	public static String PARAM_stockcount = "currentstockcount";
	public static String PARAM_outputstockcount = "outstockcount";
	public static String PARAM_productamt = "productamt";
	public static String PARAM_salepriceamt = "salepriceamt";
	public static String PARAM_productname = "productname";
	public static String PARAM_productid = "productid";
	public static String PARAM_productimg = "productimg";
	public static String PARAM_productcost = "productcost";
	public static String PARAM_initstockcount = "initstockcount";//初始库存
	public static String PARAM_propertytext = "property_mobile";//属性值
	public static String PARAM_productform = "productform";//规格型号
	public static String PARAM_snmanage = "snmanage";
	public static String PARAM_winstockcountstr = "winstockcountstr";//待入库数量
	public static String PARAM_woutstockcountstr = "woutstockcountstr";//待出库数量
	public static String PARAM_availablestockstr = "availablestockstr";//可用库存
	public static String PARAM_orderstockstr = "orderstockstr";//锁定库存
	public static String PARAM_isdecimal = "isdecimal";//是否小数
	public static String PARAM_onstock = "onstock";

	Activity activity = null;
	/**
	 * Created once per adapter with the hide-picture flag as it stood at construction, then reused
	 * for every row's image load.
	 */
	AsyncImageLoader imageLoader = null;
	private boolean selectMode = false;
	public StockStateListAdapter(Activity contex, List<Map<String, Object>> objects,boolean selectMode) {
		super(contex, 0, objects);
		this.activity = contex;
		imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
		this.selectMode = selectMode;
	}

	/**
	 * Inflates a new row on each call without using convertView. Any exception is printed and the
	 * partly filled view is returned, or null if inflation itself failed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//从布局文件或取View
		View view = null;

		try {
			view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.stock_state_list_item, null);

			final Map<String, Object> map = getItem(position);
			ImageView product_image = view.findViewById(R.id.product_image);
			TextView product_name = view.findViewById(R.id.product_name);
			final TextView stock_count = view.findViewById(R.id.stock_count);
			TextView stock_count_label = view.findViewById(R.id.stock_count_label);
			TextView stock_amt = view.findViewById(R.id.stock_amt);
			TextView stock_amt_label = view.findViewById(R.id.stock_amt_label);
			TextView out_count = view.findViewById(R.id.out_count);
			TextView out_count_label = view.findViewById(R.id.out_count_label);
			TextView in_count = view.findViewById(R.id.in_count);
			TextView in_count_label = view.findViewById(R.id.in_count_label);
			ImageView disable_img = view.findViewById(R.id.disable_img);
			String main_unit = BusiUtil.getValueFromMap(map, PARAM_unitname);
			// In total = in count + initial stock. For example, instockcount "10" and
			// initstockcount "5" give 15, which is formatted with the login's decimal digits and
			// formatted again by unit where in_count is set.
			double inputCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, PARAM_inputstockcount));
			double iCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(map, PARAM_initstockcount));
			//入库总数=入库量+初始化库存
			String product_in_count = StringUtil.formatCount(StringUtil.add(inputCount, iCount),UserLoginInfo.getInstances().getCountDecimalDigits());
			String productState = BusiUtil.getValueFromMap(map, PARAM_productstate);
			String stockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(map, PARAM_stockcount));
			String outStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(map, PARAM_outputstockcount));
			String productAmt = BusiUtil.getValueFromMap(map, PARAM_productamt);
			String saleProductAmt = BusiUtil.getValueFromMap(map, PARAM_salepriceamt);
			String productName = BusiUtil.getValueFromMap(map, PARAM_productname);
			final String productImg = BusiUtil.getValueFromMap(map, PARAM_productimg);
			String productForm = BusiUtil.getValueFromMap(map, PARAM_productform);
			String property = BusiUtil.getValueFromMap(map, PARAM_propertytext);
			property = BusiUtil.formatPropertyList(property);
			// By Java precedence this reads (IsOpenIO == 0 and single-warehouse and editing
			// allowed) or product type 2. Example: IsOpenIO 0, multi-warehouse off and
			// IsCanEditData true show the plain stock count; setting IsCanEditData false switches
			// to available stock.
			if((BaseActivity.IsOpenIO ==0) && !(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || !LoginActivity.IsCanEditData) || BusiUtil.getProductType() == 2){
				stock_count_label.setText("库存数量：");
				//直接使用库存数量
				String stock_count_f = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(map, PARAM_stockcount),BusiUtil.getValueFromMap(map,PARAM_isdecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
				stock_count.setText( stock_count_f+ main_unit);
			}else{
				//显示可用库存
				stock_count_label.setText("可用库存：");
				//直接使用可用库存
				String available_count_f = StringUtil.getCountByUnit(BusiUtil.getValueFromMap(map, PARAM_availablestockstr),BusiUtil.getValueFromMap(map,PARAM_isdecimal),UserLoginInfo.getInstances().getCountDecimalDigits());
				stock_count.setText(available_count_f + main_unit);
			}
			// The stock block is hidden for product type 51 or gray release, but only when not in
			// online pattern.
			if((BusiUtil.getProductType() == 51
					|| BusiUtil.isGrayReleased())
					&& !BusiUtil.isOnlinePattern()){
				//隐藏库存数量
				view.findViewById(R.id.ll_stock).setVisibility(View.GONE);
			}


			//未设置或为"0"时显示库存总额，否则显示零售价总额
			boolean isAllInAndOutShow = true;
			// An empty or "0" totalShowType keeps the stock total; any other value selects the
			// retail total.
			if(!StringUtil.isStringEmpty(StockStateActivity.totalShowType)  && !"0".equals(StockStateActivity.totalShowType)){
				isAllInAndOutShow = false;
			}

			// For type 51 or gray release, the OrderStockQueryActivity setting fully replaces the
			// StockStateActivity one: StockStateActivity "1" with OrderStockQueryActivity "" still
			// ends true.
			if((BusiUtil.getProductType() == 51
					|| BusiUtil.isGrayReleased())){
				if(!StringUtil.isStringEmpty(OrderStockQueryActivity.totalShowType)
						&& !"0".equals(OrderStockQueryActivity.totalShowType)){
					isAllInAndOutShow = false;
				}else{
					isAllInAndOutShow = true;
				}
			}

			if(isAllInAndOutShow){
				//显示金额
				stock_amt_label.setText("库存总额：");
				// Without the cost-price permission a dash is shown instead of the amount.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)){
					stock_amt.setText(StringUtil.parseMoneyView(productAmt, BaseActivity.MoneyDecimalDigits));
				}else{
					stock_amt.setText("-");
				}
			}else{
				//显示零售价
				stock_amt_label.setText("零售价总额：");
				// The retail total is likewise gated, by the retail-price permission.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					stock_amt.setText(StringUtil.parseMoneyView(saleProductAmt, BaseActivity.MoneyDecimalDigits));
				}else{
					stock_amt.setText("-");
				}
			}

			if(BusiUtil.getProductType()==51
					|| BusiUtil.isGrayReleased()){
				// On an OrderStockQueryActivity whose chosen time type isn't 5 the detail block is
				// hidden. In every other case, for every product type,
				// StockStateActivity.isAllTime decides.
				if((activity instanceof OrderStockQueryActivity) &&
						((OrderStockQueryActivity)activity).getChooseTime().type!=5){
					//选择了其他时间条件，显示部分
					view.findViewById(R.id.all_info_ll).setVisibility(View.GONE);
				}else if(StockStateActivity.isAllTime){
					view.findViewById(R.id.all_info_ll).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.all_info_ll).setVisibility(View.GONE);
				}
			}else if(StockStateActivity.isAllTime){
				view.findViewById(R.id.all_info_ll).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.all_info_ll).setVisibility(View.GONE);
			}

			out_count.setText(StringUtil.getCountByUnit(outStock,BusiUtil.getValueFromMap(map,PARAM_isdecimal),UserLoginInfo.getInstances().getCountDecimalDigits()) +main_unit);
			in_count.setText(StringUtil.getCountByUnit(product_in_count,BusiUtil.getValueFromMap(map,PARAM_isdecimal),UserLoginInfo.getInstances().getCountDecimalDigits()) +main_unit);
			// Form and property are each appended after a slash only when non-empty. For example,
			// name A, form B and an empty property give "A/B".
			product_name.setText(productName + (StringUtil.isStringEmpty(productForm)?"" : "/" + productForm) + (StringUtil.isStringEmpty(property)?"" : "/" +property));
			//显示图片
			if(!BaseActivity.isHidePicture){
				view.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				// With an empty image path no load is started.
				if(StringUtil.isStringNotEmpty(productImg)){
					//有图片
					imageLoader.loadDrawableByPicasso(product_image, productImg, R.drawable.no_photo);
				}
				// The click opens the image viewer through BaseActivity.baseAct with the captured
				// path, even when that path is empty.
				product_image.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						// Passes the click to the GrowingIO agent before the app handles it.
						VdsAgent.onClick(this, v);
						BaseActivity.baseAct.showProductImage(productImg);
					}
				});
				ImageView sn_icon = view.findViewById(R.id.sn_icon);
				// sn_icon is only changed while pictures are shown.
				sn_icon.setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}

			// productstate "0" marks a stopped product and gets the disabled icon and gray text.
			// Other values hide the icon with INVISIBLE rather than GONE, so its space stays
			// reserved.
			if("0".equals(productState)){
				//停用状态，显示灰色
				disable_img.setImageResource(R.drawable.disabled_icon);
				disable_img.setVisibility(View.VISIBLE);
				product_name.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock_count.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock_amt_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				stock_amt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				out_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				out_count.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				in_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				in_count.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				disable_img.setVisibility(View.INVISIBLE);
				product_name.setTextColor(activity.getResources().getColor(R.color.form_label));
				stock_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				stock_count.setTextColor(activity.getResources().getColor(R.color.form_label));
				stock_amt_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				stock_amt.setTextColor(activity.getResources().getColor(R.color.form_label));
				out_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				out_count.setTextColor(activity.getResources().getColor(R.color.form_label));
				in_count_label.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				in_count.setTextColor(activity.getResources().getColor(R.color.form_label));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

}
