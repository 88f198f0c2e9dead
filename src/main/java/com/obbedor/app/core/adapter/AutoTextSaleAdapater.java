/*
 * Shows client or supplier records in an AutoCompleteTextView's dropdown and filters them as the
 * user types. sourceType "2" selects the Client* keys and any other value the Supplier* keys,
 * though getView fills text only for "2" and "3". The nested filter searches its own full copy of
 * the records on a worker thread: it matches digit queries against phones and other queries
 * against names or pinyin initials, then ranks hits by where the match starts. When nothing
 * matched exactly it puts a synthetic IsNew record first. publishResults then swaps the adapter's
 * rows for the filtered list and reattaches the adapter.
 */
package com.obbedor.app.core.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoTextSaleAdapater extends BaseAdapter implements Filterable{
	
	/**
	 * Rows currently displayed; publishResults replaces this with the filtered list, while the
	 * filter's sourceArray keeps the full set to search.
	 */
	JSONArray items;
	AutoCompleteTextView dropDownView;
	Activity activity;
	SaleFilter filter; 
	
	/**
	 * "2" means client records; any other value makes filtering and sorting use the supplier keys.
	 */
	String sourceType;
	/**
	 * Holds the constraint of the last published filter pass.
	 */
	String filterText;
	
	public AutoTextSaleAdapater(JSONArray data,AutoCompleteTextView completeText,Activity activity,String type)
	{
		this.items = data;
		this.dropDownView = completeText;
		this.activity = activity;
		sourceType = type;
	}
	
	/**
	 * Updates both the displayed rows and, if the filter exists, its search source; a filter
	 * created later copies items in its constructor instead.
	 */
	public void setArray(JSONArray data){
		items = data;
		if(filter != null)
			filter.setSourceArray(items);
	}
	
	@Override
	public Filter getFilter() {
		// One filter instance is kept, so its sourceArray and exactMatch persist across passes.
		if(filter==null)
        {
            filter=new SaleFilter();
        }
        return filter;
	}
	
	@Override
	public int getCount() {
		// Counts the current, possibly filtered, rows, not the full source.
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call; convertView is not reused.
		View contextView = inflater.inflate(R.layout.auto_dropdown_item_line,null);
		
		TextView txtItem = (TextView)contextView.findViewById(R.id.txt);
		TextView tvPhone = (TextView)contextView.findViewById(R.id.tv_phone);
		try {
			JSONObject object = (JSONObject)getItem(position);
			
			// For any sourceType other than "2" or "3" the row's texts and icon keep their layout
			// defaults.
			if(sourceType.equals("2"))//客户
			{
				((ImageView)contextView.findViewById(R.id.tv_new)).setImageResource(R.drawable.new_client);
				txtItem.setText(object.getString("ClientName"));
				
				tvPhone.setText(BusiUtil.getValue(object, "ClientTel"));
			}else if(sourceType.equals("3")){
				((ImageView)contextView.findViewById(R.id.tv_new)).setImageResource(R.drawable.new_supplier);
				txtItem.setText(object.getString("SupplierName"));
				
				tvPhone.setText(BusiUtil.getValue(object, "SupplierTel"));
			}
			
			// The tv_new icon is made visible for records flagged IsNew, such as the entry the
			// filter prepends for typed text with no exact match.
			if(object.has("IsNew") && object.getBoolean("IsNew"))
				contextView.findViewById(R.id.tv_new).setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contextView;
	}
	
	class SaleFilter extends android.widget.Filter{
		/**
		 * Full record list searched on each pass; unlike items it is not narrowed by results.
		 */
		JSONArray sourceArray;
		/**
		 * Set by the match helpers when a phone or lowercased name equals the query; filterItems
		 * clears it first, so it reflects only the latest pass.
		 */
		private JSONObject exactMatch;

		public SaleFilter(){
			sourceArray = items;
		}
		
		public void setSourceArray(JSONArray array){
			sourceArray = array;
		}
		
		@SuppressLint("DefaultLocale") @Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			// A null constraint or empty source returns values null and count 0; publishResults
			// then collapses the dropdown and leaves items unchanged.
			if(constraint != null && sourceArray.length() > 0){
				//Retrieve the autocomplete results.
				List<JSONObject> searchData = new ArrayList<JSONObject>();
				
				ArrayList<JSONObject> filterList = new ArrayList<JSONObject>();
				try {
					// Matching uses the normalised, lowercased query, but the prepended entry
					// stores the raw constraint, e.g. typing "Abc" with no record named "abc"
					// gives [{ClientName:"Abc", IsNew:true}, ...matches].
					filterList = filterItems(StringUtil.replaceOtherChar(constraint.toString()).toLowerCase());
					
					if(exactMatch==null && StringUtil.isStringNotEmpty(constraint.toString())){
						JSONObject addObject = new JSONObject();
						if(sourceType.equals("2")){//客户
							addObject.put("ClientName", constraint);
						}else{
							addObject.put("SupplierName", constraint);
						}
						addObject.put("IsNew", true);
						
						searchData.add(addObject);
						for(JSONObject obj:filterList)
							searchData.add(obj);
					}else{
						searchData = filterList;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// If filterItems threw, filterList is still the empty list created above, so
					// the pass shows no rows.
					searchData = filterList;
				}
				result.values = searchData;
				result.count = searchData.size();
			}
			return result;
		}
		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Height is 44dp per row, capped at five rows: 3 results give 132dp, 8 give 220dp, 0
			// give 0.
			dropDownView.setDropDownHeight(AndroidUtil.dip2px(activity, 44*Math.min(results.count, 5)));
			// values is either null or an ArrayList built in performFiltering, so this cast holds
			// for results from this filter.
			ArrayList<JSONObject> resultList = (ArrayList<JSONObject>)results.values;
			if (resultList != null) {  
	            JSONArray tmpItems = new JSONArray();
	            for (int i = 0; i < resultList.size(); i++) 
	            	tmpItems.put(resultList.get(i));
	            items = tmpItems;
	            
	            filterText = constraint.toString();
	            
	            // Setting the adapter again makes the view re-read the replaced items.
	            dropDownView.setAdapter(AutoTextSaleAdapater.this);
	        } 
			
		}
		
		/**
		 * An empty query returns every record unranked; an all-digit query goes to phone matching;
		 * anything else to name matching.
		 */
		private ArrayList<JSONObject> filterItems(String filterString) throws JSONException
		{
			exactMatch = null;
			ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
			if(StringUtil.isStringEmpty(filterString))
			{
				for(int i=0;i<sourceArray.length();i++)
					 resultList.add(sourceArray.getJSONObject(i));
			}else{
				if(StringUtils.isNumeric(filterString))
					resultList = filterByTel(filterString);
				else
					resultList = filterByName(filterString);
			}
			return resultList;
		}
		
		/**
		 * Each record is counted once: a phone hit wins over a name hit. The match position is
		 * written into the record as Index, so the source objects themselves are modified. Phone
		 * hits sort by Index then name ascending, name hits by Index then name descending, and
		 * phone hits come first, e.g. query "13" on tel "0139" stores Index 1.
		 */
		private ArrayList<JSONObject> filterByTel(String filterString) throws JSONException
		{
			List<JSONObject> telArray = new ArrayList<JSONObject>();
			List<JSONObject> nameArray = new ArrayList<JSONObject>();
			for(int i=0;i<sourceArray.length();i++)
			{
				String tel;
				String name;
				
				JSONObject jsonObj = sourceArray.getJSONObject(i); 
				if(sourceType.equals("2")){
					tel = BusiUtil.getValue(jsonObj, "ClientTel");
					name = BusiUtil.getValue(jsonObj, "ClientName").toLowerCase();
				}else{
					tel = BusiUtil.getValue(jsonObj, "SupplierTel");
					name = BusiUtil.getValue(jsonObj, "SupplierName").toLowerCase();
				}
				
				// A name is tested only when the phone did not contain the digits.
				if(tel.contains(filterString)){
					jsonObj.put("Index", tel.indexOf(filterString));
					if(tel.equals(filterString)) exactMatch = jsonObj;
					telArray.add(jsonObj);
				}else if(name.contains(filterString)){
					jsonObj.put("Index", name.indexOf(filterString));
					if(name.equals(filterString)) exactMatch = jsonObj;
					nameArray.add(jsonObj);
				}
			}
			sortItems(telArray,2);
			sortItems(nameArray,1);
			
			for(JSONObject obj:nameArray)
				telArray.add(obj);
			ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			for(int i = 0;i<telArray.size();i++)
				result.add(telArray.get(i));
			return result;
		}
		
		/**
		 * Letter-only queries match pinyin initials (NameSimplePY for clients, otherwise derived
		 * from the name); other queries match name substrings. Results are ranked by match
		 * position with ties in descending collation order.
		 */
		private ArrayList<JSONObject> filterByName(String filterString) throws JSONException
		{
			List<JSONObject> searchResult = new ArrayList<JSONObject>(); 
			 //（1）如果filterString为空或者长度为0  
	        if (filterString == null || filterString.length() == 0) {
	        	for(int i=0;i<sourceArray.length();i++)
				{ 
					JSONObject jsonObj = sourceArray.getJSONObject(i); 
					String name;
					
					if(sourceType.equals("2")){
						name = BusiUtil.getValue(jsonObj, "ClientName").toLowerCase();
					}else{
						name = BusiUtil.getValue(jsonObj, "SupplierName").toLowerCase();
					}
					
					searchResult.add(jsonObj); 
				}
	        }	                    
	        //（3）如果filterString是字母或者字母组合，优先匹配首字母
	        else if( filterString.matches("^[a-zA-Z]*"))
	        {
				for(int i=0;i<sourceArray.length();i++)
				{ 
					JSONObject jsonObj = sourceArray.getJSONObject(i); 
					String name;
					String pyName = "";
					
					if(sourceType.equals("2")){
						name = BusiUtil.getValue(jsonObj, "ClientName").toLowerCase();
						pyName = BusiUtil.getValue(jsonObj, "NameSimplePY").toLowerCase();
					}else{
						name = BusiUtil.getValue(jsonObj, "SupplierName").toLowerCase();
					}
					
					// Supplier records never set pyName, so their initials are always derived from
					// the name.
					if(StringUtil.isStringEmpty(pyName))
						pyName = StringUtil.getFirstPinYin(name).toLowerCase();
					
					if(pyName.contains(filterString)){ 
						jsonObj.put("Index", pyName.indexOf(filterString));
						// Exactness here compares the full name, not the initials, so typing
						// initials alone never sets exactMatch.
						if(name.equals(filterString)) exactMatch = jsonObj;
						searchResult.add(jsonObj); 
					} 
				}
	        }  
	        //（4）否则按照名称匹配
	        else
	        {  
				for(int i=0;i<sourceArray.length();i++)
				{ 
					JSONObject jsonObj = sourceArray.getJSONObject(i); 
					String name;
					
					if(sourceType.equals("2")){
						name = BusiUtil.getValue(jsonObj, "ClientName").toLowerCase();
					}else{
						name = BusiUtil.getValue(jsonObj, "SupplierName").toLowerCase();
					}
					
					if(name.contains(filterString)){
						jsonObj.put("Index", name.indexOf(filterString));
						if(name.equals(filterString)) exactMatch = jsonObj;
						searchResult.add(jsonObj); 
					}
				}
	        }
			
			sortItems(searchResult,1);
			
			ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			for(int i = 0;i<searchResult.size();i++)
				result.add(searchResult.get(i));
			return result;
		}

		//人员排序
	    private void sortItems(List<JSONObject> list,final int type)
	    {
	        // Collections.sort is stable, so records that compare equal keep their source order.
	        Collections.sort(list, (o1, o2) -> compareItems(type, o1, o2));
	    }

	    /**
	     * Smaller Index sorts first; equal Index falls back to Chinese-locale collation of the
	     * names, reversed when type is 1. E.g. Index 0 vs 2 returns -1. A record without Index
	     * throws inside, and the pair is treated as equal (0).
	     */
	    private int compareItems(int type,JSONObject obj1,JSONObject obj2)
	    {
	        try
			{
				int obj1Index = obj1.getInt("Index"); 
				int obj2Index = obj2.getInt("Index"); 
				
				if(obj1Index<obj2Index)
					return -1;
				else if(obj1Index>obj2Index)
					return 1;
				else
				{
					String obj1Label,obj2Label; 
					//按第一个汉字进行排序  
					Comparator<Object> comparator = Collator.getInstance(Locale.CHINA);
					
					if(sourceType.equals("2")){
						obj1Label = BusiUtil.getValue(obj1, "ClientName");
						obj2Label = BusiUtil.getValue(obj2, "ClientName");
					}else{
						obj1Label = BusiUtil.getValue(obj1, "SupplierName");
						obj2Label = BusiUtil.getValue(obj2, "SupplierName");
					}
					
					if(type==1)
						return comparator.compare(obj2Label, obj1Label);
					else
						return comparator.compare(obj1Label, obj2Label);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 
			return 0;
	    }
	}

}
