/*
 * Turns each row map from the shared list into a view for the account list. Rows that contain the
 * ShowHead key become a header showing the branch name. Every other row shows the account name,
 * short name, amount and number, plus icons for stopped and default accounts. Product type 51
 * changes the labels and moves fields into other views. Any exception while building a row is
 * printed, and whatever view exists at that point is returned.
 */
package com.obbedor.wise.seller.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.basedata.R;

import java.util.List;
import java.util.Map;

public class BankAccountListAdapter extends ArrayAdapter<Map<String, Object>>
{  
	Activity activity = null;
	/**
	 * A reference to the same list the activity fills, so notifyDataSetChanged there reflects its
	 * changes here.
	 */
	List<Map<String, Object>> dataList = null;
    public BankAccountListAdapter(Activity activity,List<Map<String, Object>> dataList){  
        super(activity, 0, dataList);
        this.activity = activity;
        this.dataList = dataList;
    } 
    
    
    /**
     * Map keys for reading row values; the activity also uses them to fill listItemKey and to read
     * clicked rows.
     */
    public static String PARAM_AccountId = "AccountId";
    public static String PARAM_AccountName = "AccountName"; 
    public static String PARAM_AccountNumber = "AccountNumber";
    public static String PARAM_BankAccountName = "BankAccountName";
    public static String PARAM_AccountRemark = "AccountRemark"; 
    public static String PARAM_AccountSimpleName = "AccountSimpleName";
    public static String PARAM_InitAmt = "InitAmt";
    public static String PARAM_InitAmtStr = "InitAmtStr"; 
    public static String PARAM_StrIsStop = "StrIsStop"; 
    public static String PARAM_IsStop = "IsStop"; 
    public static String PARAM_DefaultOption = "DefaultOption"; 
    public static String PARAM_TotalAmt = "TotalAmt"; 
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_IsSys = "IsSys";
    public static String PARAM_AccountType = "AccountType";
  
    @Override
    public View getView(int position, View convert_view, ViewGroup parent)  
    {
        // convert_view is not reused, so every call inflates a new layout.
        View view = null;
        
        try {
        	Map<String, Object> rowData =this.getItem(position);
        	// Every row, headers included, must have a BranchName; if it is missing, the exception
        	// is caught below.
        	String branchName = rowData.get(PARAM_BranchName).toString();
        	if(rowData.containsKey(BusinessData.PARAM_ShowHead)){
        		view = ((Activity) getContext()).getLayoutInflater().inflate(
    					R.layout.common_has_default_header,null);
        		TextView txtHead = (TextView) view.findViewById(R.id.Head_Name);

				txtHead.setText(branchName);
				return view;
        	} 
        	
        	view = ((Activity) getContext()).getLayoutInflater().inflate(
        			R.layout.item_bank_account_list,null);
			// Trimmed so that a value of "1" with surrounding spaces still shows the default icon.
			String defaultOption = rowData.get(PARAM_DefaultOption).toString().trim();
			
            TextView label1 = (TextView)view.findViewById(R.id.label1);
            TextView label2 = (TextView)view.findViewById(R.id.label2);
            TextView label3 = (TextView)view.findViewById(R.id.label3);
            TextView accountName = (TextView)view.findViewById(R.id.accountName);

            // An empty account name is shown as "无".
            if(StringUtil.isStringEmpty(rowData.get(PARAM_AccountName).toString()))
            	accountName.setText("无");
            else
            	accountName.setText(StringUtil.replaceNullStr(rowData.get(PARAM_AccountName).toString()));
            TextView accountShortName = (TextView)view.findViewById(R.id.accountShortName);
           
            accountShortName.setText(rowData.get(PARAM_AccountSimpleName)+"");
            TextView initAmtStr = (TextView)view.findViewById(R.id.initAmtStr);
            // TotalAmt is formatted with BaseActivity.MoneyDecimalDigits decimal places.
            initAmtStr.setText(StringUtil.parseMoneySplitView( ""+rowData.get(PARAM_TotalAmt),
    				BaseActivity.MoneyDecimalDigits));
            TextView accountNumber = (TextView)view.findViewById(R.id.accountNumber);
            accountNumber.setText(StringUtil.replaceNullStr(rowData.get(PARAM_AccountNumber)+""));
            // For product type 51, TotalAmt goes to the extra order amount field. initAmtStr then
            // shows AccountName under the label "开户银行", and accountName shows BankAccountName, or
            // "无" when that key is missing.
            if(51 == BusiUtil.getProductType()){
                TextView order_label2 = (TextView)view.findViewById(R.id.order_label2);
                order_label2.setVisibility(View.VISIBLE);
                TextView order_initAmtStr = (TextView)view.findViewById(R.id.order_initAmtStr);
                order_initAmtStr.setText(StringUtil.parseMoneySplitView( ""+rowData.get(PARAM_TotalAmt),
        				BaseActivity.MoneyDecimalDigits));
                order_initAmtStr.setVisibility(View.VISIBLE);
                label2.setText("开户银行:");
                initAmtStr.setText(StringUtil.replaceNullStr(rowData.get(PARAM_AccountName).toString()));
               if (rowData.containsKey(PARAM_BankAccountName)){
				   accountName.setText(StringUtil.replaceNullStr(rowData.get(PARAM_BankAccountName).toString()));
			   }else {
					accountName.setText("无");
			   }
                label1.setText("开户姓名:");
            }
            //停用
            if(Integer.parseInt(rowData.get(PARAM_IsStop)+"") != 0){
				((ImageView) view.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
            	accountName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            	accountShortName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            	initAmtStr.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            	accountNumber.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                label1.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                label2.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                label3.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
            }else{
				((ImageView) view.findViewById(R.id.disable_img)).setVisibility(View.GONE);
            	accountName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            	accountShortName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            	initAmtStr.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            	accountNumber.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                label1.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                label2.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                label3.setTextColor(activity.getResources().getColor(R.color.text_color_one));
            }

			// The default icon is hidden with INVISIBLE rather than GONE, so it still takes up its
			// space in the row.
			if("1".equals(defaultOption)){
				((ImageView) view.findViewById(R.id.default_img)).setVisibility(View.VISIBLE);
			}else{
				((ImageView) view.findViewById(R.id.default_img)).setVisibility(View.INVISIBLE);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }  
        return view;  
    }  
}
