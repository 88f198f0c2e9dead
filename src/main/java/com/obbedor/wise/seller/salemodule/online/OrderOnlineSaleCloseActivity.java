/*
 * Screen for closing the online sale order whose id arrives in the intent extra "SaleId". Tapping
 * the close button sends that id and the typed reason through
 * SaleOrderBusiness.closeOnlineSaleBill. The reply is handed to handle. A successful reply for the
 * write-back action sets result code 1 and finishes the screen, and a failed reply shows its
 * message in a dialog.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import org.json.JSONException;

/**
 * <p>
 * 关闭线上订单
 */
public class OrderOnlineSaleCloseActivity extends BaseActivity implements View.OnClickListener
{
    private TitleBarView titleBar;
    private String saleId;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_online_sale_close);

        // Stays null if the extra is absent, and is passed unchanged to the close request.
        saleId = getIntent().getStringExtra("SaleId");

        titleBar = (TitleBarView)findViewById(R.id.title);
        titleBar.setTitle("关闭订单");
        findViewById(R.id.btn_close).setOnClickListener(this);

    }

    /**
     * Looks the field up on every call rather than caching it, so it works only after
     * setContentView has run.
     */
    private EditText getCloseReasonEditText()
    {
        return (EditText) findViewById(R.id.et_close_reason);
    }
    @Override
    @Instrumented
    public void onClick(View view)
    {
        VdsAgent.onClick(this, view);
        if(view.getId() == R.id.btn_close)
        {
            try {
                // The reason is sent exactly as typed, even when empty. A JSONException here is
                // only printed, so the screen stays open with no message to the user.
                new SaleOrderBusiness(this).closeOnlineSaleBill(saleId, getCloseReasonEditText().getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void handle(Object results,MessageType msgType)
    {
        try
        {
            if(results instanceof BusinessData)
            {
                BusinessData busiData = (BusinessData)results;
                // getBoolean throws JSONException when the success flag is missing; the catch
                // below only prints it.
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    // Successful replies for any other action are ignored, so only this action
                    // closes the screen.
                    if("ACT_SaleOrder_WriteBackSaleOrder".equals(busiData.getActionName()))
                    {
                        setResult(1);
                        finish();
                    }
                }
                else
                {
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
