/*
 * Builds a list of bank accounts grouped under branch headers, each row from a map keyed by the
 * PARAM_ constants. A map containing BusinessData.PARAM_ShowHead becomes a
 * common_has_default_header titled with its BranchName. Any other map fills
 * init_bank_account_list_item with the name, short name, formatted opening amount and account
 * number, a disabled icon and a default marker. Exceptions are caught silently, and the view
 * filled so far is returned.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class InitBankAccountListAdapter extends ArrayAdapter<Map<String,Object>> {

	public static String PARAM_AccountId = "AccountId";  //账户id
	public static String PARAM_AccountName = "AccountName"; //账户名称
	public static String PARAM_AccountSimpleName = "AccountSimpleName"; //账户简称
	public static String PARAM_InitAmt = "InitAmt";//期初余额
	public static String PARAM_AccountNumber = "AccountNumber";//账户账号
	public static String PARAM_InitAmtStr = "InitAmtStr";
	public static String PARAM_AccountRemark = "AccountRemark";
	public static String PARAM_StrIsStop = "StrIsStop"; //账户状态
	public static String PARAM_IsStop = "IsStop"; //0正常 1停用
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_TotalAmt = "TotalAmt";
	public static String PARAM_AccountSort = "AccountSort"; //账户排序
	public static String PARAM_BranchName="BranchName";
	public static String PARAM_BranchId="BranchId";
	
    Activity activity = null;
    public InitBankAccountListAdapter(Activity activity, List<Map<String, Object>> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View itemView = null;
    	try {
			Map<String,Object> map = getItem(position);

    		// BranchName is read before the header check because headers are titled with it, so
    		// every map must carry it.
    		String branchName= map.get(PARAM_BranchName).toString();

    		if(map.containsKey(BusinessData.PARAM_ShowHead))
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.common_has_default_header, null);
				((TextView)itemView.findViewById(R.id.Head_Name)).setText(branchName);
    		}
    		else
    		{
    			itemView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.init_bank_account_list_item, null);
    			// DefaultOption is trimmed before comparison, so " 1" still marks the default.
    			String defaultOption = map.get(PARAM_DefaultOption).toString().trim();
    			
    			((TextView)itemView.findViewById(R.id.accountName)).setText(map.get(PARAM_AccountName).toString());
    			((TextView)itemView.findViewById(R.id.accountShortName)).setText(""+map.get(PARAM_AccountSimpleName));
    			((TextView)itemView.findViewById(R.id.initAmtStr)).setText(StringUtil.parseMoneySplitView(""+map.get(PARAM_InitAmt),BaseActivity.MoneyDecimalDigits));
    			((TextView)itemView.findViewById(R.id.accountNumber)).setText(StringUtil.replaceNullStr(""+map.get(PARAM_AccountNumber)));
    			// IsStop must parse as an integer, and a missing value throws
    			// NumberFormatException into the catch. Any non-zero value shows the disabled
    			// icon, not only 1: "2" shows it and "0" removes it with GONE.
    			int isStop=Integer.parseInt(""+map.get(PARAM_IsStop));
    			if(isStop!=0){
    				((ImageView)itemView.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
    				((ImageView)itemView.findViewById(R.id.disable_img)).setImageResource(R.drawable.disabled_icon);
    			}else{
    				((ImageView)itemView.findViewById(R.id.disable_img)).setVisibility(View.GONE);
    			}
    			// A default account shows the marker; any other DefaultOption makes it INVISIBLE,
    			// which keeps its space in the row.
    			if("1".equals(defaultOption))
                {
                     ((ImageView)itemView.findViewById(R.id.default_img)).setVisibility(View.VISIBLE);
                }
                else
                {
                     ((ImageView)itemView.findViewById(R.id.default_img)).setVisibility(View.INVISIBLE);
                }
    		}

    	}catch(Exception ex)
    	{
    		
    	}
        // This is null if the exception came before a view was inflated.
        return itemView;
	}

}
