/*
 * Renders a bank-account list from one map per row. A row that carries the
 * BusinessData.PARAM_ShowHead key becomes a section header titled with its BranchName, and any
 * other row becomes an account card. getView inflates a fresh view on each call rather than
 * reusing convertView, so no state carries over between rows. A card shows the name, short name,
 * balance and number, switches labels and fields for one product type, greys out stopped accounts
 * and marks the default account.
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
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.util.List;
import java.util.Map;

public class BankAccountListAdapter extends ArrayAdapter<Map<String, Object>>
{
    /**
     * Map keys for an account row. getView reads BranchName, AccountName, AccountSimpleName,
     * TotalAmt, AccountNumber, IsStop and DefaultOption.
     */
    public static String PARAM_AccountId = "AccountId";
    public static String PARAM_AccountName = "AccountName";
    public static String PARAM_AccountSimpleName = "AccountSimpleName";
    public static String PARAM_AccountRemark = "AccountRemark";
    public static String PARAM_InitAmt = "InitAmt";
    public static String PARAM_AccountNumber = "AccountNumber";
    public static String PARAM_InitAmtStr = "InitAmtStr";
    public static String PARAM_StrIsStop = "StrIsStop";
    public static String PARAM_IsStop = "IsStop";
    public static String PARAM_DefaultOption = "DefaultOption";
    public static String PARAM_TotalAmt = "TotalAmt";
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_AccountType = "AccountType";
    public static String PARAM_IsSys = "IsSys";

    /**
     * Source of the color resources for stopped and active rows, set once in the constructor.
     */
    Activity activity = null;

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own layouts. The account
     * list is handed to the superclass, and getItem indexes it.
     */
    public BankAccountListAdapter(Activity _activity,
                                  List<Map<String, Object>> accounts) {
        super(_activity, 0, accounts);
        activity = _activity;
        accountList = accounts;
    }

    /**
     * Same list reference given to the superclass. getView reads rows through getItem, not through
     * this field.
     */
    List<Map<String, Object>> accountList = null;

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            Map<String, Object> account = getItem(position);
            // BranchName is read before the header check, so every row, header or card, needs a
            // non-null BranchName. Only header rows display it.
            String headTitle = account.get(PARAM_BranchName).toString();
            // Only the presence of the ShowHead key matters, not its value. A header row skips all
            // of the account fields below.
            if (account.containsKey(BusinessData.PARAM_ShowHead)){
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.common_has_default_header, null);
                TextView Head_Name = (TextView)v.findViewById(R.id.Head_Name);
                Head_Name.setText(headTitle);
            }else{
                // Passing null as the parent inflates the layout without attaching it. The
                // ListView attaches the returned view itself.
                v = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.bank_account_list_item, null);

                // DefaultOption must be present. It is trimmed, so a "1" with surrounding spaces
                // still counts as the default account below.
                String defaultStr = account.get(PARAM_DefaultOption).toString().trim();

                TextView label1 = (TextView)v.findViewById(R.id.label1);
                TextView label2 = (TextView)v.findViewById(R.id.label2);
                TextView label3 = (TextView)v.findViewById(R.id.label3);

                TextView accountName = (TextView) v.findViewById(R.id.accountName);
                // An empty AccountName shows the fixed placeholder text instead of the name. The
                // product-type branch below may overwrite whatever is set here.
                if(StringUtil.isStringEmpty(account.get(PARAM_AccountName).toString())){
                    accountName.setText("无");
                }else {
                    accountName.setText(StringUtil.replaceNullStr(account.get(PARAM_AccountName).toString()));
                }

                TextView accountShortName = (TextView) v.findViewById(R.id.accountShortName);
                // Appending "" turns a missing value into the text null instead of throwing,
                // unlike the toString calls used for other keys.
                accountShortName.setText(account.get(PARAM_AccountSimpleName)+"");

                TextView initAmtStr = (TextView) v.findViewById(R.id.initAmtStr);
                // The balance shown comes from TotalAmt, not InitAmt. It is formatted with the
                // app-wide BaseActivity.MoneyDecimalDigits.
                initAmtStr.setText(StringUtil.parseMoneySplitView(account.get(PARAM_TotalAmt)+"",BaseActivity.MoneyDecimalDigits));

                TextView accountNumber = (TextView) v.findViewById(R.id.accountNumber);
                accountNumber.setText(StringUtil.replaceNullStr(account.get(PARAM_AccountNumber)+""));

                // product type 51 shows the bank account layout
                if(BusiUtil.getProductType()==51){
                    ((TextView) v.findViewById(R.id.order_label2)).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.order_initAmtStr)).setText(StringUtil.parseMoneySplitView(account.get(PARAM_TotalAmt)+"",BaseActivity.MoneyDecimalDigits));
                    ((TextView) v.findViewById(R.id.order_initAmtStr)).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.label2)).setText("开户银行:");
                    // In this layout the balance moves to order_initAmtStr, and the initAmtStr
                    // field is reused to show AccountName. label2 is relabelled to match.
                    initAmtStr.setText(StringUtil.replaceNullStr(account.get(PARAM_AccountName).toString()));
                    // accountName now holds the value from BankAccountName, or the same
                    // placeholder when that key is absent. label1 is relabelled to suit.
                    if(account.containsKey("BankAccountName")){
                        accountName.setText(StringUtil.replaceNullStr(account.get("BankAccountName").toString()));
                    }else{
                        accountName.setText("无");
                    }
                    label1.setText("开户姓名:");
                }

                // Any integer other than 0 counts as stopped, so "2" greys the row just like "1".
                // IsStop must parse as an integer.
                if(Integer.parseInt(account.get(PARAM_IsStop)+"")!=0){
                    ((ImageView)v.findViewById(R.id.disable_img)).setVisibility(View.VISIBLE);
                    accountName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    accountShortName.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    initAmtStr.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    accountNumber.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

                    label1.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    label2.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
                    label3.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

                }else{
                    ((ImageView)v.findViewById(R.id.disable_img)).setVisibility(View.GONE);
                    // Both branches set the disable icon and every color, so a row's look depends
                    // only on its own IsStop. Labels get a different shade from values.
                    accountName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    accountShortName.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    initAmtStr.setTextColor(activity.getResources().getColor(R.color.text_color_two));
                    accountNumber.setTextColor(activity.getResources().getColor(R.color.text_color_two));

                    label1.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                    label2.setTextColor(activity.getResources().getColor(R.color.text_color_one));
                    label3.setTextColor(activity.getResources().getColor(R.color.text_color_one));

                }

                // default_img is hidden with INVISIBLE rather than GONE, so it keeps its space in
                // the layout.
                if("1".equals(defaultStr)){
                    ((ImageView)v.findViewById(R.id.default_img)).setVisibility(View.VISIBLE);
                }else{
                    ((ImageView)v.findViewById(R.id.default_img)).setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {

        }

        // Returns a header view, a filled card, or, if an exception was caught, whatever had been
        // built by then.
        return v;
    }


}
