/*
 * Closes one online sale order. onCreate takes the order id from the launching intent's "SaleId"
 * extra. A tap on the close button sends that id and the typed reason through SaleOrderBusiness.
 * The reply comes back later through handle: a successful write-back reply ends the screen with
 * result code 1, and a failed reply shows the server message in a dialog.
 */
package com.obbedor.wise.seller.order.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;

public class OrderOnlineSaleCloseActivity extends BaseActivity implements View.OnClickListener {
	private TitleBarView titleBar;
	private String saleId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_online_sale_close);
		
		Intent intent = getIntent();
		// Stays null if the launcher did not supply "SaleId"; it is passed unchanged to the close
		// request.
		saleId = intent.getStringExtra("SaleId");
		
		titleBar = (TitleBarView) findViewById(R.id.title);
		titleBar.setTitle("关闭订单");
		
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	
		
	/**
	 * Looks the field up on every call instead of caching it; the reason is read only at click
	 * time.
	 */
	private EditText getCloseReasonEdit(){
		return (EditText)findViewById(R.id.et_close_reason);
	}
	@Override
	@Instrumented
	public void onClick(View v) {
			VdsAgent.onClick(this, v);
			switch(v.getId())
			{
			case R.id.btn_close:
				try {
					SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
					// The reason is sent exactly as typed, including an empty one; the outcome
					// arrives asynchronously in handle.
					saleOrderBusiness.closeOnlineSaleBill(saleId,getCloseReasonEdit().getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			}
	}


	@Override
	public void handle(Object data, MessageType messageType) {
		try{
			if(data instanceof BusinessData){
				BusinessData businessData = (BusinessData) data;
				// Any reply marked unsuccessful shows its message, whatever its action name;
				// successful replies with other action names are ignored.
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if ("ACT_SaleOrder_WriteBackSaleOrder".equals(businessData.getActionName())){
						// The caller can test resultCode == 1 to know the order was closed.
						this.setResult(1);
						this.finish();
					}
				}else{
					String message = businessData.getData().getString(BusinessData.RP_Message);
					this.sendMessageToActivity(message, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
	}

}
