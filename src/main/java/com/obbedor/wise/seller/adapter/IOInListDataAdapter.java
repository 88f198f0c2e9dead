/*
 * Renders the rows of a stock-in record list from maps of string keys to values. Some maps act as
 * date section headers that show the IODate value. getView checks for the header marker first and
 * returns a newly inflated header. Otherwise it reuses a tagged row through IOInListItemHolder,
 * fills the number, counterparty, business description and branch/warehouse text, and greys the
 * row out when WriteBack is not "0". Inside MultiLabelPrintActivity the row drops the business
 * description and shows a product summary from the StrProductName entry instead.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.labelprint.MultiLabelPrintActivity;

import java.util.List;
import java.util.Map;

/**
 * 功能：入库记录列表数据适配器<br>
 */
public class IOInListDataAdapter extends ArrayAdapter<Map<String, Object>> {
	/**
	 * Public keys naming the entries of each row map. Values are read with toString or
	 * String.valueOf, so each only needs a usable string form.
	 */
	public static String PARAM_IOId = "IOId";
	public static String PARAM_IONo = "IONo";
	public static String PARAM_IODate = "IODate";
	public static String PARAM_BusiDate = "BusiDate";
	public static String PARAM_BusiNo = "BusiNo";
	public static String PARAM_BusiType = "BusiType";
	public static String PARAM_BillNo = "BillNo";
	public static String PARAM_CRId = "CRId";
	public static String PARAM_CRName = "CRName";
	public static String PARAM_IOState = "IOState";
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_IOType = "IOType";
	public static String PARAM_WarehouseId = "WarehouseId";
	public static String PARAM_IOUser = "IOUser";
	public static String PARAM_IOUserName = "IOUserName";
	public static String PARAM_ReceDate = "ReceDate";
	public static String PARAM_RelateIOId = "RelateIOId";
	public static String PARAM_RelateHasDetailIOId = "RelateHasDetailIOId";
	public static String PARAM_IsSaleReturn = "IsSaleReturn";
	public static String PARAM_IsBuyReturn = "IsBuyReturn";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_BusiDetailId = "BusiDetailId";
	public static String PARAM_UnitId = "UnitId";
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_IOCount = "IOCount";
	public static String PARAM_IOYCount = "IOYCount";
	public static String PARAM_IONCount = "IONCount";
	public static String PARAM_ProductList = "ProductList";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_CurStoreCount = "CurStoreCount";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_CreateUserName = "CreateUserName";
	public static String PARAM_Id = "Id";
	public static String PARAM_IORemark = "IORemark";
	public static String PARAM_ReceAddress = "ReceAddress";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_SNList = "SNList";
	public static String PARAM_CRType = "CRType";
	public static String PARAM_ClientLink = "ClientLink";
	public static String PARAM_ClientTel = "ClientTel";
	public static String PARAM_UnitName = "UnitName";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_DetailList = "DetailList";
	public static String PARAM_CreateDate = "CreateDate";
	public static String PARAM_WriteBack = "WriteBack";
	public static String PARAM_PropertyList = "PropertyList";

	/**
	 * Kept for colour lookups and for the instanceof test that switches the row to its
	 * print-screen form.
	 */
	Activity activity = null;

	public IOInListDataAdapter(Activity activity, List<Map<String, Object>> objects) {
		// The resource id passed is 0 because getView inflates its own layouts, so ArrayAdapter's
		// default row creation is never reached.
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		IOInListItemHolder holder;
		try {
			Map<String, Object> dataMap = getItem(position);
			// IODate is read before the header test, so every row, header or not, must carry it. A
			// missing key throws here and skips to the catch block.
			String date = dataMap.get(PARAM_IODate).toString();

			// A header is recognised only by the presence of the ShowHead key, and its value is
			// ignored. The header view gets no tag, so if it later returns as convertView the tag
			// test below inflates a fresh row.
			if(dataMap.containsKey(BusinessData.PARAM_ShowHead))
			{
				LayoutInflater _LayoutInflater = ((Activity) getContext())
						.getLayoutInflater();
				View headerView = _LayoutInflater.inflate(R.layout.common_header, null);
				TextView dateText = (TextView)headerView.findViewById(R.id.Head_Name);
				dateText.setText(date);
				return headerView;
			}
			// init new ListItem
			if (itemView == null || itemView.getTag() == null) {
				// 取得ListItem容器
				LayoutInflater _LayoutInflater = ((Activity) getContext())
						.getLayoutInflater();
				// A convertView with no holder tag is treated like null, so the cast in the else
				// branch only ever meets views this method tagged.
				itemView = _LayoutInflater.inflate(R.layout.io_in_list_item, null);

				holder = new IOInListItemHolder(itemView);

				itemView.setTag(holder);
			} else {
				holder = (IOInListItemHolder) itemView.getTag();
			}

			TextView busiNoText = holder.busiNoText;
			busiNoText.setText("入库单号:"+dataMap.get(PARAM_IONo).toString());
			TextView clientNameText = holder.clientNameText;
			// CRName goes through String.valueOf, so a missing entry reaches the check as the text
			// "null" instead of throwing. When the check fails the whole contacts layout is hidden
			// rather than cleared.
			if(StringUtil.isStringNotEmpty(String.valueOf(dataMap.get(PARAM_CRName))))
			{
				clientNameText.setText(StringUtil.replaceNullStr(String.valueOf(dataMap.get(PARAM_CRName))));
				holder.contactsLayout.setVisibility(View.VISIBLE);
			}else{
				holder.contactsLayout.setVisibility(View.GONE);
			}
			String busiType = dataMap.get(PARAM_BusiType).toString();

			String ioType = dataMap.get(PARAM_IOType).toString();

			TextView busiDescText = holder.busiDescText;
			// BusiUtil.getIODesc builds a label from IOType and BusiType, and the business number
			// follows after a colon.
			busiDescText.setText(BusiUtil.getIODesc(ioType, busiType)+":"+dataMap.get(PARAM_BusiNo).toString());
			TextView warehouseBranchText= holder.warehouseBranchText;

			warehouseBranchText.setText(BusiUtil.getNowVersionStr(String.valueOf(dataMap.get(PARAM_BranchName)),dataMap.get(PARAM_WarehouseName).toString()));
			// 单据状态
			ImageView listIcon = holder.listIcon;
			// WriteBack is trimmed, so " 0" still counts as active. Any other value, empty
			// included, shows the disable icon with text_color_eight. Both branches set the icon
			// and all three colours because a recycled holder would otherwise keep the previous
			// row's look.
			String write_back = dataMap.get(PARAM_WriteBack).toString().trim();
			if(!"0".equals(write_back))
			{
				//禁用了
				listIcon.setImageResource(R.drawable.disable_icon);
				listIcon.setVisibility(View.VISIBLE);
				clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				warehouseBranchText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				busiDescText.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else{
				listIcon.setVisibility(View.GONE);
				clientNameText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
				warehouseBranchText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
				busiDescText.setTextColor(activity.getResources().getColor(R.color.text_color_one));
			}


			// In the print screen the number loses its prefix. Both branches set both visibilities
			// so a recycled row never shows the product line and the description together.
			if(activity instanceof MultiLabelPrintActivity){
				busiNoText.setText(dataMap.get(PARAM_IONo).toString());
				holder.busiDescText.setVisibility(View.GONE);
				holder.productLayout.setVisibility(View.VISIBLE);
				String productName = dataMap.get("StrProductName").toString();
				holder.productStrText.setText(productName);

			}else{
				holder.busiDescText.setVisibility(View.VISIBLE);
				holder.productLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// After an exception the row returns in whatever state it reached, which may include
			// text left from an earlier item.
			e.printStackTrace();
		}
		return itemView;
	}

	/**
	 * Caches the child lookups of one io_in_list_item row so recycled rows skip findViewById.
	 */
	static class IOInListItemHolder {
		View itemView;
		TextView busiNoText;
		TextView busiDescText;
		TextView warehouseBranchText;
		TextView clientNameText;
		LinearLayout contactsLayout;

		TextView productStrText;
		LinearLayout productLayout;
		ImageView listIcon;
		RelativeLayout listInfoLayout;

		IOInListItemHolder(View itemView) {
			this.itemView = itemView;
			busiNoText = (TextView)itemView.findViewById(R.id.busi_no);
			busiDescText = (TextView)itemView.findViewById(R.id.busi_desc);
			warehouseBranchText = (TextView)itemView.findViewById(R.id.warehouse_branch_name);
			clientNameText = (TextView)itemView.findViewById(R.id.clientName);
			contactsLayout = (LinearLayout)itemView.findViewById(R.id.ll_contacts);

			productStrText = (TextView)itemView.findViewById(R.id.productstr);
			productLayout = (LinearLayout)itemView.findViewById(R.id.ll_product);
			listIcon = (ImageView)itemView.findViewById(R.id.list_icon);
			listInfoLayout = (RelativeLayout)itemView.findViewById(R.id.list_info);

		}
	}
}
