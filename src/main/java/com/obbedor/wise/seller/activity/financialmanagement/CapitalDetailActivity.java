/*
 * Shows the read-only details of one fund-flow record and links it to the document that produced
 * it. onCreate sets the layout and calls initData, which checks the view permission, reads the
 * record id from the "BusiId" extra and asks FinanacialManagementBusiness to query it. handle
 * receives BusinessData results: a successful capital-detail reply goes to initFormData, and a
 * failed reply is shown as a dialog. initFormData fills the form fields and makes the
 * business-number row open the matching purchase, sale or return screen.
 */
package com.obbedor.wise.seller.activity.financialmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReturnedSaleListDataAdapter;
import com.obbedor.wise.seller.adapter.RunningListAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class CapitalDetailActivity extends BaseActivity{
	TitleBarView titleBar;
    private String TAG = "CapitalDetailActivity";
	FinanacialManagementBusiness financanacialManagementBusiness = null;
	
	private String busiId = "";
	/**
	 * Menu id passed to BusiUtil when checking the view permission.
	 */
	private String permMenuId = "110203";//权限
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capital_detail);
		
		initData();
	}

	private void initData() {
		// Without view permission the screen shows a toast and closes; the return also stops the
		// detail query from being sent.
		if(!BusiUtil.getPermByMenuId(permMenuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
			return;
		}
		financanacialManagementBusiness = new FinanacialManagementBusiness(this);
		
		titleBar = (TitleBarView) findViewById(R.id.titleBar);//顶部栏
		
		// Null if the caller sent no "BusiId" extra; the value is passed to the query unchanged.
		busiId = getIntent().getStringExtra("BusiId");
		
		titleBar.setTitle("资金流水账");
		
		// A JSONException is only printed, so the form stays empty.
		try {
			financanacialManagementBusiness.queryCapitalDetailById(busiId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record from the PARAM_DATA object of the reply. A missing key makes getString
	 * throw JSONException, which stops filling at that field; handle catches and prints it.
	 */
	public void initFormData(BusinessData bd) throws JSONException {
		JSONObject jo = bd.getData().getJSONObject(BusinessData.PARAM_DATA);
		
		TextView projectName = (TextView) findViewById(R.id.busiName);
		projectName.setText(jo.getString(RunningListAdapter.PARAM_BusiName));

		FormEditText capital = (FormEditText) findViewById(R.id.in_out_amt);
		jo.getString(RunningListAdapter.PARAM_ProjectType);

        // Formats the amount with StringUtil and appends the yuan unit "元".
        capital.setText(StringUtil.parseMoneyStrToDecimal(jo.getString("BusiMoney"))+"元");

		FormEditText account = (FormEditText) findViewById(R.id.account);
		account.setText(jo.getString(RunningListAdapter.PARAM_AccountName));

		FormEditText conName = (FormEditText) findViewById(R.id.conName);
		conName.setText(jo.getString(RunningListAdapter.PARAM_CSName));

		TextView busiNoView = (TextView) findViewById(R.id.busiNo);
		busiNoView.setText(jo.getString(RunningListAdapter.PARAM_BusiNo));

		FormEditText operUser = (FormEditText) findViewById(R.id.oper_user);
		operUser.setText(jo.getString("CreateUserName"));

		FormEditText busiDate = (FormEditText) findViewById(R.id.busiDate);
		busiDate.setText(jo.getString(RunningListAdapter.PARAM_BusiDate));

		FormEditText createDate = (FormEditText) findViewById(R.id.createDate);
		createDate.setText(StringUtil.formatDateTime(jo.getString(RunningListAdapter.PARAM_CreateDate)));

		// Declared final so the click listener below can capture them; this local busiId hides the
		// field of the same name.
		final String busiType = jo.getString(RunningListAdapter.PARAM_BusiType);
		final String busiId = jo.getString(RunningListAdapter.PARAM_BusiId);
		final String writeBack = jo.getString(RunningListAdapter.PARAM_WriteBack).toString();
		final String busiNo = jo.getString(RunningListAdapter.PARAM_BusiNo).toString();

		// busiType picks the target screen: "1" opens purchase detail with buyId and WriteBack,
		// "2" opens purchase return with returnId only, "3" opens sale detail with saleId and
		// WriteBack, and "4" opens sale return with returnId, the business number under the
		// sale-number key, and WriteBack. Any other value returns without starting anything.
		findViewById(R.id.ll_busiNo).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO agent before handling it.
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                if ("1".equals(busiType))
                {
                    intent.setAction(WiseActions.BuyDetail_Action);
                    intent.putExtra("buyId", busiId);
                    intent.putExtra("WriteBack", writeBack);
                } else if ("2".equals(busiType))
                {
                    intent.setAction(WiseActions.BuyReturnDetail_Action);
                    intent.putExtra("returnId", busiId);
                } else if ("3".equals(busiType))
                {
                    intent.setAction(WiseActions.SaleDetail_Action);
                    intent.putExtra("saleId", busiId);
                    intent.putExtra("WriteBack", writeBack);
                } else if ("4".equals(busiType))
                {
                    intent.setAction(WiseActions.SaleReturnDetail_Action);
                    intent.putExtra("returnId", busiId);
                    intent.putExtra(ReturnedSaleListDataAdapter.PARAM_SaleNo, busiNo);
                    intent.putExtra("WriteBack", writeBack);
                }else
                {
                    return;
                }
                baseAct.startActivity(intent);
            }
        });
	}

	
	@Override
	public void handle(Object data,MessageType MessageType) {
		try {
			if (data instanceof BusinessData) {
                BusinessData bd = (BusinessData) data;
                if (bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (FinanacialManagementBusiness.ACT_Capital_CapitalDetail.equals(bd.getActionName())) {
                        initFormData(bd);
                    }
                    return;
                }
                sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
