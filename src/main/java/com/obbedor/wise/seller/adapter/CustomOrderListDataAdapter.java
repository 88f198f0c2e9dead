/*
 * Builds one customer row per map for a list, using the PARAM_ constants below as the map keys.
 * getView inflates a new custom_list_order_item for each position. It reads two global switches
 * from UserLoginInfo (write-off mode and customer levels) and one menu permission from BusiUtil.
 * Those decide whether the relation icon, the rank suffix and the receivable amount are shown. An
 * IsStop value of 1 turns the row grey with a disabled icon. Any exception is caught, and the view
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
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class CustomOrderListDataAdapter extends ArrayAdapter<Map<String,Object>> {

	 /**
	  * Keys into each row map, read by getView and public so other code can use the same names.
	  */
	 public static String PARAM_CustomName = "ClientName";
	 public static String PARAM_CustomId = "ClientId";
	 public static String PARAM_SupplierId ="SupplierId";
	public static String PARAM_CustomCode = "ClientCode";
    public static String PARAM_ClientLink = "ClientLink";

    public static String PARAM_ClassName = "ClassName";
    public static String PARAM_InitReceAmt = "InitReceAmt"; // 客户期初余额    
    public static String PARAM_ReceivablesStr = "receivables";
    public static String PARAM_ClientTel = "ClientTel";
    public static String PARAM_ClientEmail = "ClientEmail";
    public static String PARAM_AreaName = "AreaName";
   
    public static String PARAM_DefaultOption = "DefaultOption";

    public static String PARAM_IsShared="IsShared";
    
    public static String PARAM_BranchId="BranchId";
    public static String PARAM_BranchName="BranchName";
    public static String PARAM_CustomState = "IsStop"; // 客户状态 0 正常  1 停用
	public static String PARAM_CustomRank = "ClientRank";

	
	
    /**
     * Set by the constructor; getView uses it only to resolve colour resources.
     */
    Activity activity = null;
    public CustomOrderListDataAdapter(Activity context, List<Map<String, Object>> objects) {
		super(context, 0, objects);
		activity = context;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View itemView = null;
    	try {
    		// Each call inflates a new row view with no parent, and getContext must be an Activity
    		// for this cast to work.
    		itemView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.custom_list_order_item,null);
    		
    		Map<String,Object> map = getItem(position);
    		
    		// The relation icon is hidden when SupplierId is missing or write-off mode is on, and
    		// otherwise shows only for a non-empty supplier id. Example: with write-off off, "12"
    		// shows the icon and "" hides it.
    		if((!map.containsKey(PARAM_SupplierId) || UserLoginInfo.getInstances().getIsOpenWriteOff()))
    		{
    			itemView.findViewById(R.id.relate_icon).setVisibility(View.GONE);
    		}
    		else if(!StringUtil.isStringNotEmpty(map.get(PARAM_SupplierId).toString())){
    			
    			itemView.findViewById(R.id.relate_icon).setVisibility(View.GONE);
    		} else {
    			itemView.findViewById(R.id.relate_icon).setVisibility(View.VISIBLE);
    		}
    		
    		
    		
    		
    		if(map.containsKey("UserLoginName"))
    		{
    			String userLoginName = map.get("UserLoginName").toString();

    		}
    		
    		// The default marker is set only when DefaultOption is present, and a stopped customer
    		// never shows it.
    		if(map.containsKey(PARAM_DefaultOption))
    		{
    			String defOption = map.get(PARAM_DefaultOption).toString(); //是否默认选项
    			int iState=0; //这个标识数据状态 
    			// A missing or empty IsStop counts as 0 (normal). A non-numeric value throws
    			// NumberFormatException, which jumps to the catch before the title is filled.
    			if(map.containsKey(PARAM_CustomState) && StringUtil.isStringNotEmpty(map.get(PARAM_CustomState).toString()))
    				iState = Integer.parseInt(""+map.get(PARAM_CustomState)); //停用（1）或者未停用(0)
    			
    			// Example: DefaultOption "1" with IsStop "0" shows the marker. With IsStop "1" the
    			// marker becomes INVISIBLE, which keeps its space in the layout.
    			if("1".equals(defOption) && iState != 1)
    			{
    				itemView.findViewById(R.id.default_img).setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				itemView.findViewById(R.id.default_img).setVisibility(View.INVISIBLE);
    			}
    		}
  
    		
    		TextView title = (TextView)itemView.findViewById(R.id.title);
    		String rankname="";
    		// ClientRank must be in the map, since toString on a missing value throws and the row
    		// is left without its title and later fields. "0" or empty gives the ordinary-user
    		// label, 1 to 3 give the level labels, and any other value leaves rankname empty.
    		boolean result=map.get(PARAM_CustomRank).toString().equals("0");
    		if(result||StringUtil.isStringEmpty(map.get(PARAM_CustomRank).toString())){
    			
    			rankname="普通用户";
    		}else{
    			if(map.get(PARAM_CustomRank).toString().equals("1")){
    				
    				rankname="一级客户";
    			}else if(map.get(PARAM_CustomRank).toString().equals("2")){
    				
    				rankname="二级客户";
    			}else if(map.get(PARAM_CustomRank).toString().equals("3")){
    				
    				rankname="三级客户";
    			}
    			
    		}
    		// With customer levels on, the title is name, then "/", then the rank label; with them
    		// off it is the name alone.
    		if(UserLoginInfo.getInstances().getIsOpenCustomLevel()){
    			title.setText(StringUtil.replaceNullStr(map.get(PARAM_CustomName)+"/"+rankname));
    		} else {
    			title.setText(StringUtil.replaceNullStr(""+map.get(PARAM_CustomName)));
    		}
    		
    		TextView clientLink = (TextView)itemView.findViewById(R.id.clientLink);
            clientLink.setText(StringUtil.replaceNullStr(""+map.get(PARAM_ClientLink)));
    		

    		TextView receAmt = (TextView)itemView.findViewById(R.id.receAmt);
    		// A receivable that is already "-" is shown unchanged; any other value is formatted as
    		// money with BaseActivity.MoneyDecimalDigits decimal places.
    		receAmt.setText(  (map.get(PARAM_ReceivablesStr).toString().equals("-"))?map.get(PARAM_ReceivablesStr).toString(): StringUtil.parseMoneySplitView(""+map.get(PARAM_ReceivablesStr),  BaseActivity.MoneyDecimalDigits));
    		
    		// Without view permission on the receive menu, the formatted amount is replaced by
    		// "-".
    		if(!BusiUtil.getPermByMenuId(BaseActivity.receiveMenuId, BusiUtil.PERM_VIEW)){
    			
    			receAmt.setText("-");
    		}
    		
            TextView clientTel = (TextView)itemView.findViewById(R.id.clientTel);
            TextView clientTelTxt = (TextView)itemView.findViewById(R.id.clientTelTxt);
            TextView clientLinkTxt = (TextView)itemView.findViewById(R.id.clientLinkTxt);
            TextView receAmtTxt = (TextView)itemView.findViewById(R.id.receAmtTxt);
            clientTel.setText(StringUtil.replaceNullStr(""+map.get(PARAM_ClientTel)));
           
            ImageView iconImg = (ImageView)itemView.findViewById(R.id.disable_img);
    		// This is the same receAmt widget, looked up a second time.
    		TextView receAmtView = (TextView)itemView.findViewById(R.id.receAmt);
    		
    		int isStop=0;
    		// Parsed by the same rule as above, so a missing or empty IsStop means normal.
    		if(map.containsKey("IsStop")&& StringUtil.isStringNotEmpty(map.get(PARAM_CustomState).toString()))//客户状态 0 正常 1 停用
    			isStop = Integer.parseInt(""+map.get(PARAM_CustomState));
    		// A stopped row shows the disabled icon and turns all seven texts text_color_eight. A
    		// normal row hides the icon with INVISIBLE and sets only four texts to text_color_two,
    		// so the three label texts keep their layout colour.
    		if(1 == isStop)//停用
            {
    			iconImg.setImageResource(R.drawable.disabled_icon);
    			iconImg.setVisibility(View.VISIBLE);

    			clientLinkTxt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			clientTelTxt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			receAmtTxt.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			clientTel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			receAmtView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			title.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
    			clientLink.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

            }
    		else
            {
    			iconImg.setVisibility(View.INVISIBLE);
    			clientTel.setTextColor(activity.getResources().getColor(R.color.text_color_two));
    			receAmtView.setTextColor(activity.getResources().getColor(R.color.text_color_two));
    			title.setTextColor(activity.getResources().getColor(R.color.text_color_two));
    			clientLink.setTextColor(activity.getResources().getColor(R.color.text_color_two));

            }
    		
    	}catch(Exception ex)
    	{
    	}
        // This is null if inflation itself failed.
        return itemView;
	}
}
