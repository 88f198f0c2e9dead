/*
 * Shows one contact's balances for offsetting arrears. onCreate loads the layout, and initData
 * reads the direction flag, contact id and end date from the intent, labels the header and calls
 * query, which requests only the first page of receivables and payables for that contact. The
 * answer comes back through handle; on success, setFormData derives the names and amounts from the
 * first list row and fills the views. The isPay flag decides the labels, the value sent in the
 * request and which balance is computed on the phone.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class OffsetAmtDetailActivity extends BaseActivity {
	FinanacialManagementBusiness financeBusiness = null;
	private TitleBarView titleBar;
	/**
	 * Taken from the "is_pay" extra, default false. When true the labels switch to supplier
	 * wording and the computed balance comes from the payment totals rather than the receive
	 * totals.
	 */
	private boolean isPay = false;
	private String contactId;
	private String startDate = "",endDate = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offset_amt_detail);
		initData();
	}
	
	private void initData(){
		financeBusiness = new FinanacialManagementBusiness(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("抵消欠款");
		
		isPay = getIntent().getBooleanExtra("is_pay",false);
		contactId = getIntent().getStringExtra("ContactId");
		endDate = getIntent().getStringExtra("EndDate");
		
		bindHeaderLabels();
		
		query();
	}

	private void bindHeaderLabels() {
		if(isPay){
			((TextView)findViewById(R.id.contact1)).setText("供应商");
			((TextView)findViewById(R.id.contact2)).setText("关联客户");
			((TextView)findViewById(R.id.amt_lable1)).setText("应付欠款：");
			((TextView)findViewById(R.id.amt_lable2)).setText("应收欠款：");
		}
		
		// The period label covers four cases. With both dates empty it shows "全部". With only
		// endDate set to E it shows "E之前". With only startDate S it shows "S之后". With both it
		// shows "S至E".
		String strTime = "";
		if(StringUtil.isStringEmpty(startDate)){
			if(StringUtil.isStringEmpty(endDate)){
				strTime = "全部";
			}else {
				strTime = endDate + "之前";
			}
		}else{
			if(StringUtil.isStringEmpty(endDate)){
				strTime = startDate + "之后";
			}else {
				strTime = startDate + "至" + endDate;
			}
		}
		((TextView)findViewById(R.id.tv_overdue)).setText(strTime);
	}
	
	public void query(){
		try {
			// Only page 1 is requested, at PageMiddleSize. The seventh argument is "2" when isPay
			// and "1" otherwise, and contactId and the dates narrow the query.
			financeBusiness.queryReceivePayables("1", "", "1",
                    "", "",
                    isPay?"2":"1", "", 1, APPConstants.PageMiddleSize, "",
					startDate,endDate,"",contactId,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

    @Override
	public void handle(Object obj, MessageType what) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData data = (BusinessData)obj;
				
				// getBoolean throws JSONException if the success key is absent; the catch below
				// only prints it, so nothing is shown.
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					//处理应收
					if("tenementBusiness.QueryReceivePayables".equals(data.getActionName())){
						setFormData(data);
					}
					//删除初始欠款
					else if("tenementBusiness.DeleteReceivePayables".equals(data.getActionName())){
						setFormData(data);
					}
					
				}else{
					sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setFormData(BusinessData data) throws JSONException{
		// Only the first row is used. An empty "list" makes getJSONObject(0) throw, so the views
		// keep their layout defaults.
		JSONObject listObj = data.getData().getJSONObject(BusinessData.PARAM_DATA).
		getJSONArray("list").getJSONObject(0);
		
		if(isPay){
			listObj.put("CName",listObj.getString("relatename"));
			// The receivables value is read through BusiUtil.getValue with 0d passed as the
			// default.
			listObj.put("CAmt", BusiUtil.getValue(listObj,"receivables",0d));
			listObj.put("SName",listObj.getString("name"));
			// The payable balance is worked out here rather than read. For example, initamt 100 +
			// totalpaymentamt 50 - totalpaymentamted 30 - totalfavamt 5 gives 115.
			listObj.put("PayAmt",listObj.getDouble("initamt")+listObj.getDouble("totalpaymentamt")-
					listObj.getDouble("totalpaymentamted")-listObj.getDouble("totalfavamt"));
			listObj.put("CountAmt",listObj.getString("offsetArrears"));
		}else{
			listObj.put("CName",listObj.getString("name"));
			// The receivable balance uses the same formula with the receive totals. For example,
			// 100 + 40 - 60 - 0 gives 80.
			listObj.put("CAmt",listObj.getDouble("initamt")+listObj.getDouble("totalreceiveamt")-
					listObj.getDouble("totalreceiveamted")-listObj.getDouble("totalfavamt"));
			listObj.put("SName",listObj.getString("relatename"));
			listObj.put("PayAmt",listObj.getString("payables"));
			listObj.put("CountAmt", listObj.getString("offsetArrears"));
		}
		
		String strCName = BusiUtil.getValue(listObj, "CName");
		String strCAmt = BusiUtil.getValue(listObj, "CAmt");
		String strSName = BusiUtil.getValue(listObj, "SName");
		String strPayAmt = BusiUtil.getValue(listObj, "PayAmt");
		String strCountAmt = BusiUtil.getValue(listObj, "CountAmt");
		
		TextView tvCName = (TextView)findViewById(R.id.contact_name1);
		TextView tvCAmt = (TextView)findViewById(R.id.amt1);
		TextView tvSName = (TextView)findViewById(R.id.contact_name2);
		TextView tvPayAmt = (TextView)findViewById(R.id.amt2);
		FormEditText fetCount = (FormEditText)findViewById(R.id.offset_amt);
		fetCount.setLabelColor(getResources().getColor(R.color.form_label));
		fetCount.setTextValueColor(getResources().getColor(R.color.green));
		
		// Both branches put the row's "name" and its computed balance in the first slot, and
		// "relatename" with the server's opposite amount in the second, because the CName/SName
		// roles were swapped above when isPay.
		if(isPay){
			tvCName.setText(strSName);
			tvCAmt.setText(StringUtil.parseMoneySplitView(strPayAmt, BaseActivity.MoneyDecimalDigits));
			tvSName.setText(strCName);
			tvPayAmt.setText(StringUtil.parseMoneySplitView(strCAmt, BaseActivity.MoneyDecimalDigits));
		}else{
			tvSName.setText(strSName);
			tvPayAmt.setText(StringUtil.parseMoneySplitView(strPayAmt, BaseActivity.MoneyDecimalDigits));
			tvCName.setText(strCName);
			tvCAmt.setText(StringUtil.parseMoneySplitView(strCAmt, BaseActivity.MoneyDecimalDigits));
		}
		fetCount.setText(strCountAmt);
	}
}
