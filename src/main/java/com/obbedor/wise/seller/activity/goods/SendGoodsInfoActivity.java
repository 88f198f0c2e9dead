/*
 * Shows the delivery details for one record, all taken from extras on the launching Intent under
 * keys defined by IOInListDataAdapter. initView reads the receive date, address, contact name and
 * phone, copies them into the form fields, and makes the address field read-only.
 */
package com.obbedor.wise.seller.activity.goods;

import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;

public class SendGoodsInfoActivity extends BaseActivity {

    String receDate = "";
    String receAddress = "";
    String clientLink = "";
    String clientTel = "";
    private String tag = "SendGoodsInfoActivity";
    private TitleBarView titleBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_goods_info);
        initView();
    }

    private void initView() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("送货信息");

        // getStringExtra returns null when an extra is absent, so these fields then hold null
        // rather than their "" defaults, and setText receives null.
        receDate = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ReceDate);
        receAddress = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ReceAddress);
        clientTel = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ClientTel);
        clientLink = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ClientLink);

        ((FormEditText)findViewById(R.id.sendTime)).setText(receDate);
        ((FormEditText)findViewById(R.id.linkMan)).setText(clientLink);
        ((FormEditText)findViewById(R.id.linkTel)).setText(clientTel);
        ((FormRemarkEditText)findViewById(R.id.receaddress)).setText(receAddress);
        ((FormRemarkEditText)findViewById(R.id.receaddress)).setCanEdit(false);
    }

    /**
     * Messages delivered here are ignored; the screen only displays what it read in initView.
     */
    @Override
    public void handle(Object data, MessageType type) {

    }
}
