/*
 * Builds the rows of a stock movement list, where each item is a map from string keys to values.
 * getView turns each map into one of two rows. If the map carries the show-head key, it becomes a
 * date header row. Otherwise it becomes a detail row whose title, number, party, count, state
 * badge, arrow and branch name depend on the business type, the bill type and the global in/out
 * switch BaseActivity.IsOpenIO. Counts are formatted through StringUtil using
 * StockRunningActivity.IsDecimal and the logged-in user's decimal digits, and a write-back flag
 * finally greys the detail row and marks it with an icon.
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
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class StockRunningAdapter extends ArrayAdapter<Map<String, Object>> {
	Activity activity = null;
	AsyncImageLoader imageLoader = null;
	/**
	 * Keys into each item map. Of these, getView reads only some: the id keys, stockCount and
	 * BranchId are not read here.
	 */
	public static String PARAM_ioid = "ioid";
	public static String PARAM_busiuserid = "busiuserid";
	public static String PARAM_createuserid = "createuserid";
	public static String PARAM_buinessid = "buinessid";
	public static String PARAM_inputStockCount = "realincount";// 入库量
	public static String PARAM_outputStockCount = "realoutcount";// 出库量
	public static String PARAM_buinessname = "buinessname";
	public static String PARAM_stockCount = "stockCount";
	public static String PARAM_iono = "iono";
	public static String PARAM_busitype = "buinesstype";
	public static String PARAM_busino = "buinesscode";
	public static String PARAM_writeback = "writeback";
	public static String PARAM_businodatedesc = "buinessdate";
	public static String PARAM_crname = "crname";
	public static String PARAM_unitname = "unitname";
	public static String PARAM_orderstock = "orderstock";//订货量
	public static String PARAM_branchname = "branchname";//营业网点名称
	public static String PARAM_BranchId = "branchid";
	public static String PARAM_billtype = "billtype";

	/**
	 * When false, the branch name line stays hidden whatever the user's permissions are.
	 */
	boolean showBranchName = false;

	public StockRunningAdapter(Activity context, List<Map<String, Object>> objects,boolean showBranchName) {
		// Resource id 0 is passed because getView inflates its own layouts and never uses the
		// adapter's default view creation.
		super(context, 0, objects);
		this.activity = context;
		imageLoader = new AsyncImageLoader(context, BaseActivity.isHidePicture);
		this.showBranchName = showBranchName;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		Map<String, Object> m = getItem(position);
		String buinessDate;
		boolean showHead;
		try {
			// The date is read inside this try, so a missing date fails here and the catch below
			// returns before any row is built.
			buinessDate = m.get(PARAM_businodatedesc).toString();
			showHead = m.containsKey(BusinessData.PARAM_ShowHead);
			if (!showHead) {
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.stock_state_detail_list_item, null);
			}
		}catch (Exception e){
			e.printStackTrace();
			return view;
		}
		// Header rows show only the business date and skip all detail handling.
		if (showHead) {
			try{
				// Inflated with a null parent, so the list's layout params are not applied to the
				// root view.
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_header, null);
				((TextView) view.findViewById(R.id.Head_Name)).setText(buinessDate);
			}catch(Exception e){
				e.printStackTrace();
			}
			return view;
		}

		try {
			TextView busiNameView = (TextView) view.findViewById(R.id.busi_name);
			TextView busiNoView = (TextView) view.findViewById(R.id.busi_no);

			TextView vipNameLabelView = (TextView) view.findViewById(R.id.vip_name_label);//客户/供应商
			TextView vipNameView = (TextView) view.findViewById(R.id.vip_name); //客户/供应商

			TextView countLabelView = (TextView) view.findViewById(R.id.count_label);
			final TextView countView = (TextView) view.findViewById(R.id.count);

			TextView ioStateView = (TextView) view.findViewById(R.id.io_state);

			//小箭头
			LinearLayout listArrowLayout = (LinearLayout) view.findViewById(R.id.list_arrow);

			LinearLayout relateBusiLayout = (LinearLayout) view.findViewById(R.id.relate_busi_ll);
			TextView relateBusiView = (TextView) view.findViewById(R.id.relate_busi);
			TextView relateBusiLabelView = (TextView) view.findViewById(R.id.relate_busi_label);

			TextView branchNameView = (TextView) view.findViewById(R.id.branch_name);//网点名称
			LinearLayout branchNameLayout = (LinearLayout) view.findViewById(R.id.branch_name_ll);//网点名称
			TextView branchNameLabelView = (TextView) view.findViewById(R.id.branch_name_label);//网点名称

			// Values are read as strings through BusiUtil; the checks below compare them with
			// string codes such as "1" or "44".
			String writeBack = BusiUtil.getValueFromMap(m, PARAM_writeback);

			String busiNo = BusiUtil.getValueFromMap(m, PARAM_busino);
			String busiType = BusiUtil.getValueFromMap(m, PARAM_busitype);
			String crName = BusiUtil.getValueFromMap(m, PARAM_crname);
			String unitName = BusiUtil.getValueFromMap(m, PARAM_unitname);
			String busiName = BusiUtil.getValueFromMap(m, PARAM_buinessname);
			String billType = BusiUtil.getValueFromMap(m, PARAM_billtype);
			String ioNo = BusiUtil.getValueFromMap(m, PARAM_iono);
			String branchName = BusiUtil.getValueFromMap(m, PARAM_branchname);


			String countLabel = "";
			String partyLabel = "";
			String stockCount = "";

			// Uses the out count when realoutcount is present and non-empty, otherwise the in
			// count. For example, {realoutcount:"", realincount:"5"} takes 5 and marks the row as
			// input, and isInput later picks the count label.
			boolean isInput = false;
			if (m.containsKey(PARAM_outputStockCount))
				if(StringUtil.isStringNotEmpty(m.get(PARAM_outputStockCount).toString())){
					stockCount = StringUtil.getStockCount(BusiUtil
							.getValueFromMap(m, PARAM_outputStockCount));

				}else{
					stockCount = StringUtil.getStockCount(BusiUtil
							.getValueFromMap(m, PARAM_inputStockCount));
					isInput = true;
				}
			else {
				stockCount = StringUtil.getStockCount(BusiUtil
						.getValueFromMap(m, PARAM_inputStockCount));
				isInput = true;
			}


			// With IO bills enabled, bill types 1 and 2 are stock-in and stock-out bills. The
			// original business name and number move to the related-business line, and the title
			// becomes the bill label with the IO number.
			if ("1".equals(billType) && 1 == BaseActivity.IsOpenIO) {
				relateBusiView.setText(busiName+"/"+busiNo);
				relateBusiLayout.setVisibility(View.VISIBLE);
				ioStateView.setVisibility(View.GONE);

				busiName = "入库单：";
				countLabel = "入库量：";
				busiNo = ioNo;
			}else if ("2".equals(billType) && 1 == BaseActivity.IsOpenIO) {

				relateBusiView.setText(busiName + "/" + busiNo);
				relateBusiLayout.setVisibility(View.VISIBLE);
				ioStateView.setVisibility(View.GONE);

				busiName = "出库单：";
				countLabel = "出库量：";
				busiNo = ioNo;
			}else if ("3".equals(billType)) {
				// Bill types 3 and 4 are pending entries; the state badge shows the pending text
				// set last, and the name gets a trailing colon.
				relateBusiLayout.setVisibility(View.GONE);
				ioStateView.setVisibility(View.VISIBLE);
				ioStateView.setText(ioNo);
				countLabel = "入库量：";
				ioStateView.setText("待入库");
				busiName = busiName+"：";
			}else if ("4".equals(billType)) {
				relateBusiLayout.setVisibility(View.GONE);
				ioStateView.setVisibility(View.VISIBLE);
				ioStateView.setText(ioNo);
				countLabel = "出库量：";
				ioStateView.setText("待出库");
				busiName = busiName+"：";
			}else if (busiType.equals("44")) {

				// Business type 44 is in-transit stock. Both the out and in counts go into one
				// text with the unit, and the method returns here, so the arrow, party, branch and
				// write-back styling below are not applied to this row.
				busiNameView.setText("在途库存-"
						+ m.get("warehousesimplename").toString());
				relateBusiLayout.setVisibility(View.GONE);
				ioStateView.setVisibility(View.GONE);
				branchNameLayout.setVisibility(View.GONE);
				view.findViewById(R.id.vip_name_ll).setVisibility(View.GONE);
				String buinessincount = m.get("buinessincount").toString();
				countView.setText("出库量："
						+ StringUtil.getCountByUnit(
								m.get("buinessoutcount").toString(),
								StockRunningActivity.IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName
						+ "     入库量："
						+ StringUtil.getCountByUnit(buinessincount,
								StockRunningActivity.IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
				return view;
			}else {
				// Types 31 and 32 show the ordered quantity as locked stock, replacing the
				// movement count chosen above.
				if (busiType.equals("31")|| busiType.equals("32")) {
					// 31/32 show the order stock as locked count
					String orderstock = "";
					if(!busiType.equals("32")){
						orderstock = StringUtil.getStockCount(BusiUtil.getValueFromMap(m,
								PARAM_orderstock));
					}else{
						// For 32 the ordered quantity is divided by UnitRatio, which stays 1 when
						// the key is absent. For example, orderstock 24 with UnitRatio 12 gives 2,
						// formatted to the user's count digits.
						double unitRatio = 1;
						if(m.containsKey("UnitRatio")){
							unitRatio = StringUtil.strToDouble(BusiUtil.getValueFromMap(m, "UnitRatio"));
						}
						double orderCount = StringUtil.strToDouble(BusiUtil
								.getValueFromMap(m, PARAM_orderstock));
						orderstock = StringUtil.formatCount(StringUtil.div(orderCount, unitRatio), UserLoginInfo.getInstances().getCountDecimalDigits());
					}

					// With decimal counts on, the value is parsed and reformatted to the user's
					// digits; otherwise the string is used as it is.
					if ("1".equals(StockRunningActivity.IsDecimal)) {
						stockCount = StringUtil.doubleToStringForCount(
								StringUtil.strToDouble(orderstock), UserLoginInfo.getInstances().getCountDecimalDigits());
					} else {
						stockCount = orderstock;
					}
					ioStateView.setVisibility(View.VISIBLE);
					ioStateView.setText("锁库");
					countLabel = "锁库量：";
				} else {
					// Type 0 is opening stock: its label replaces the in/out label and its name
					// gets no trailing colon.
					countLabel = isInput ? "入库量：" : "出库量：";
					if (!"0".equals(busiType)) {
						busiName = busiName + "：";
					} else {
						countLabel = "期初库存量：";
					}
					ioStateView.setVisibility(View.GONE);
				}

				busiNameView.setText(busiName);
				busiNoView.setText(busiNo);

				relateBusiLayout.setVisibility(View.GONE);
			}

			busiNameView.setText(busiName);
			busiNoView.setText(busiNo);

			// getCountByUnit formats the count according to the decimal setting and digits; the
			// unit name is appended with no separator, e.g. "5" and "box" give "5box".
			countView.setText(StringUtil.getCountByUnit(stockCount,
					StockRunningActivity.IsDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())
					+ unitName);


			// Opening stock rows show neither a party nor a document number.
			if("0".equals(busiType)){
				view.findViewById(R.id.vip_name_ll).setVisibility(View.GONE);
				busiNoView.setVisibility(View.GONE);
			}else{
				busiNoView.setVisibility(View.VISIBLE);

				// Types 1, 2, 8, 10 and 13 label the party as supplier, 3, 4, 9, 11 and 12 as
				// customer, and 5, 6 and 7 hide the party row. Any other non-zero type keeps an
				// empty label and the row's visibility as inflated.
				if("1".equals(busiType)){
					partyLabel = "供应商：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				}else if("3".equals(busiType)){
					partyLabel = "客户：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				}else if("2".equals(busiType)){
					partyLabel = "供应商：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				}else if("4".equals(busiType)){
					partyLabel = "客户：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				}else if("5".equals(busiType)){
					view.findViewById(R.id.vip_name_ll).setVisibility(View.GONE);
				} else if("6".equals(busiType)){
					view.findViewById(R.id.vip_name_ll).setVisibility(View.GONE);
				} else if("7".equals(busiType)){
					view.findViewById(R.id.vip_name_ll).setVisibility(View.GONE);
				} else if("8".equals(busiType)){
					partyLabel = "供应商：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				} else if("9".equals(busiType)){
					partyLabel = "客户：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				} else if("10".equals(busiType)){
					partyLabel = "供应商：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				} else if("11".equals(busiType)){
					partyLabel = "客户：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				} else if("12".equals(busiType)){
					partyLabel = "客户：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				} else if("13".equals(busiType)){
					partyLabel = "供应商：";
					view.findViewById(R.id.vip_name_ll).setVisibility(View.VISIBLE);
				}
			}

			// The arrow shows for IO bills of type 1 or 2 and for the listed business types,
			// including the locked-stock types 31 and 32; every other row hides it.
			if("1".equals(billType)||"2".equals(billType)
					|| "1".equals(busiType) || "2".equals(busiType) || "3".equals(busiType) || "4".equals(busiType)
					|| "14".equals(busiType) || "15".equals(busiType) || "16".equals(busiType) || "17".equals(busiType)
					|| "20".equals(busiType) || "5".equals(busiType) || "7".equals(busiType)
					|| "12".equals(busiType) || "13".equals(busiType) || "31".equals(busiType) || "32".equals(busiType)){
				listArrowLayout.setVisibility(View.VISIBLE);
			}else{
				listArrowLayout.setVisibility(View.GONE);
			}

			vipNameLabelView.setText(partyLabel);
			vipNameView.setText(crName);

			countLabelView.setText(countLabel);
			//系统分公司可见所有分公司数据, 普通分公司查看自己权限下的数据
			if (1 == BusiUtil.getProductType()
					&& (UserLoginInfo.getInstances().getIsSysBranch() || (!UserLoginInfo.getInstances().getIsSysBranch()
							&& BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)))
					&& showBranchName) {
				// Reached only for product type 1, when the adapter was built with showBranchName
				// and the user is a system branch or holds the look-other-branch permission.
				branchNameLayout.setVisibility(View.VISIBLE);
				branchNameView.setText(branchName);
			} else {
				branchNameLayout.setVisibility(View.GONE);
			}

			ImageView disableImageView = (ImageView) view
					.findViewById(R.id.disable_img);


			// A write-back value that is neither empty nor "0" greys every text in the row, shows
			// the disable icon and hides the state badge, overriding any badge set above.
			if (!"0".equals(writeBack)
					&& !StringUtil.isStringEmpty(writeBack)) {
				disableImageView.setImageResource(R.drawable.disable_icon);
				disableImageView.setVisibility(View.VISIBLE);
				busiNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				busiNoView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				vipNameLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				vipNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				countLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				countView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				ioStateView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                ioStateView.setVisibility(View.GONE);
                relateBusiView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                relateBusiLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                branchNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                branchNameLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			} else {
				// Otherwise types 2 and 4 get the return icon, except when IO is on and the row is
				// an IO bill of type 1 or 2. The normal colours are then set explicitly for each
				// text.
				if (("2".equals(busiType) || "4".equals(busiType) )
						&& (0 == BaseActivity.IsOpenIO || (1 == BaseActivity.IsOpenIO && !("1".equals(billType) || "2".equals(billType))))) {
					disableImageView.setImageResource(R.drawable.return_icon);
					disableImageView.setVisibility(View.VISIBLE);
				} else
					disableImageView.setVisibility(View.GONE);

				busiNameView.setTextColor(activity.getResources().getColor(R.color.form_label));
				busiNoView.setTextColor(activity.getResources().getColor(R.color.form_label));
				vipNameLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				vipNameView.setTextColor(activity.getResources().getColor(R.color.form_label));
				countLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				countView.setTextColor(activity.getResources().getColor(R.color.form_label));
				ioStateView.setTextColor(activity.getResources().getColor(R.color.white));
                relateBusiView.setTextColor(activity.getResources().getColor(R.color.form_label));
                relateBusiLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
                branchNameView.setTextColor(activity.getResources().getColor(R.color.form_label));
                branchNameLabelView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
			}
		} catch (Exception e) {
			// Any failure while filling the detail row is only logged, so a partly filled row is
			// still returned.
			e.printStackTrace();
		}
		return view;
	}
}
