/*
 * Shows serial-number rows built from maps, each with a check icon that toggles selection and a
 * body that, when tapped, expands or collapses a remark group. Selection lives in five parallel
 * string lists: ids, types, deletion flags, numbers and remarks. The same index in each list
 * describes one serial. The caller may pass these lists in and reads them back through the
 * getters. Each position's row is inflated once and cached in snSubViewList. Opening one row
 * collapses every other cached row, so at most one cached remark group is open at a time.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SNSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {

	private LayoutInflater inflater = null;
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private List<String> checkedSns = null;

	/**
	 * 序列号相关参数
	 */
	public static String PARAM_SerialNo = "SerialNo";//序列号
	public static String PARAM_SerialId = "SerialId";//序列号ID
	public static String PARAM_SerialRemark = "SerialRemark";//序列号备注
	public static String PARAM_WarehouseId = "WarehouseId";//仓库ID
	public static String PARAM_SerialType = "SerialType";//序列号类型
	public static String PARAM_IsDel = "IsDel";
	private List<String> snTypes = new LinkedList<>();
	private List<String> snRemarks = new LinkedList<>();
	private List<String> snNos = new LinkedList<>();
	private List<String> snIsDels = new LinkedList<>();

	/**
	 * The passed lists are kept as they are, not copied, so selections made here also change the
	 * caller's lists; when checkedSns is given, the caller must pass the other four lists already
	 * aligned by index with it.
	 */
	public SNSelectListAdapter(Activity activity,
							   List<Map<String, Object>> objects, List<String> checkedSns, List<String> snTypes, List<String> snIsDels,List<String> snNos, List<String> snRemarks) {
		super(activity, 0, objects);

		dataList = objects;
		this.checkedSns = checkedSns;
		this.snTypes = snTypes;
		this.snIsDels = snIsDels;
		this.snRemarks = snRemarks;
		this.snNos = snNos;

		// Only checkedSns is tested: if it is null, all five lists are replaced with new empty
		// ones, even lists the caller did supply, so they all start at the same length.
		if(this.checkedSns == null){
			this.checkedSns = new ArrayList<String>();
			this.snTypes = new ArrayList<String>();
			this.snIsDels = new ArrayList<String>();
			this.snNos = new ArrayList<String>();
			this.snRemarks = new ArrayList<String>();
		}

		inflater = LayoutInflater.from(activity);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 加载失败时返回传入的convertView
		View view = convertView;
		// A cached row is returned without rebinding, so later changes to the map at that position
		// do not show in a row that is already built.
		if(position < snSubViewList.size() && snSubViewList.get(position) != null){
			view = snSubViewList.get(position).getView();
		}else{
			try{

				view = inflater.inflate(R.layout.sn_select_list_item, null);

				final ImageView checkImg = (ImageView) view.findViewById(R.id.check_img);

				TextView sn = (TextView) view.findViewById(R.id.sn);
				TextView tv_remark = (TextView) view.findViewById(R.id.remark);
				final ImageView iv_arrow = (ImageView) view.findViewById(R.id.arrow);

				final BaseContainsSubViewListAdapterItemView subViewItem = new BaseContainsSubViewListAdapterItemView();
				subViewItem.setView(view);
				
				try{
					// If caching fails, the failure is only logged; the row is still bound and
					// returned, but the next call for this position inflates it again.
					keepRowAt(snSubViewList, position, subViewItem);
				}catch(Exception e){
					LogUtil.d("SNListAdapter", e.toString());
				}

				// Serial number and remark are read with toString, so a map without either key
				// throws here; the outer catch then returns the inflated row unbound and with no
				// click listeners.
				final Map<String,Object> item = dataList.get(position);

				sn.setText(item.get(PARAM_SerialNo).toString());
				tv_remark.setText(item.get(PARAM_SerialRemark).toString());

				// Ids are compared as strings built by concatenation, so a numeric id 5 matches
				// the entry "5", and a missing id becomes "null".
				if(checkedSns.contains("" + item.get(PARAM_SerialId))){
					subViewItem.setIsCheck(true);
					checkImg.setImageResource(R.drawable.class_check);
				}else{
					subViewItem.setIsCheck(false);
					checkImg.setImageResource(R.drawable.class_uncheck);
				}
				final LinearLayout listMain = (LinearLayout) view.findViewById(R.id.list_main);
				final LinearLayout remarkGroup = (LinearLayout) view.findViewById(R.id.remark_group);
				checkImg.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						// The entry at the id's index is removed from each list, so the lists
						// stay aligned by index.
						if(subViewItem.getisCheck()){
							subViewItem.setIsCheck(false);
							int idx = checkedSns.indexOf("" + item.get(PARAM_SerialId));
							if(idx >= 0){
								checkedSns.remove(idx);
								snTypes.remove(idx);
								snIsDels.remove(idx);
								snNos.remove(idx);
								snRemarks.remove(idx);
							}
							((ImageView)view).setImageResource(R.drawable.class_uncheck);
						}else{
							subViewItem.setIsCheck(true);
							((ImageView)view).setImageResource(R.drawable.class_check);
							checkedSns.add("" + item.get(PARAM_SerialId));
							snTypes.add("" + item.get(PARAM_SerialType));
							snIsDels.add("" + item.get(PARAM_IsDel));
							snNos.add("" + item.get(PARAM_SerialNo));
							snRemarks.add(""+item.get(PARAM_SerialRemark));
						}
					}
				});

				// Tapping the row body first collapses every other cached row (arrow down, remark
				// group hidden), then toggles this row's own remark group and arrow.
				listMain.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);

						for(BaseContainsSubViewListAdapterItemView itemView : snSubViewList)
						{
							if(itemView != null && itemView != subViewItem)
							{
								((ImageView)itemView.getView().findViewById(R.id.arrow))
								.setImageResource(R.drawable.arrow_down);
								itemView.getView().findViewById(R.id.remark_group).setVisibility(View.GONE);
								itemView.setVisibility(View.GONE);
							}
						}
						
						if(subViewItem.getVisibility() == View.VISIBLE)
						{
							remarkGroup.setVisibility(View.GONE);
							iv_arrow.setImageResource(R.drawable.arrow_down);
							subViewItem.setVisibility(View.GONE);
						}
						else
						{
							remarkGroup.setVisibility(View.VISIBLE);
							subViewItem.setVisibility(View.VISIBLE);
							iv_arrow.setImageResource(R.drawable.arrow_up);
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	/**
	 * The getters return the live lists, so they show later clicks and the caller can edit them
	 * directly.
	 */
	public List<String> getCheckedSns()
	{
		return checkedSns;
	}

	/**
	 * Each clear method empties only its own list; call all five together, or the removal in the
	 * click handler, which uses one index for every list, will hit mismatched entries.
	 */
	public void clearCheckedSns()
	{
		checkedSns.clear();
	}

	public List<String> getSNtype()
	{
		return snTypes;
	}

	public void cleartype()
	{
		snTypes.clear();
	}

	public List<String> getSNIsdel()
	{
		return snIsDels;
	}

	public void clearIsdel()
	{
		snIsDels.clear();
	}

	public List<String> getSNNo()
	{
		return snNos;
	}
	public void clearNo()
	{
		snNos.clear();
	}

	public List<String> getSNRemark()
	{
		return snRemarks;
	}

	public void clearRemark()
	{
		snRemarks.clear();
	}

}
