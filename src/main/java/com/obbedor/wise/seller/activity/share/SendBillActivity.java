package com.obbedor.wise.seller.activity.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Sends a bill to the customer: a link to the bill page of the server, passed on through the
 * system share sheet. Opened from a bill detail (extras classType, BusiId, ClientName, ClientId and
 * SaleNo/ReturnNo/BuyNo) or from SendBillTimeActivity for a statement of a period (StartDate,
 * EndDate, RadType, ClientCode, isoverduepay).
 */
public class SendBillActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_send_bill);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_send_bill));

        Intent in = getIntent();
        final String clientName = StringUtil.isStringNotEmpty(in.getStringExtra("ClientName")) ? in.getStringExtra("ClientName") : "";
        ((TextView) findViewById(R.id.shell_send_bill_client)).setText(clientName);
        ((TextView) findViewById(R.id.shell_send_bill_no)).setText(billTitle(in));
        final String link = billLink(in);
        findViewById(R.id.shell_send_bill_send).setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.shell_send_bill_text, clientName, link));
            startActivity(Intent.createChooser(send, getString(R.string.shell_title_send_bill)));
        });
    }

    /** The bill number, or the period of a statement. */
    private static String billTitle(Intent in) {
        for (String key : new String[]{"SaleNo", "ReturnNo", "BuyNo"}) {
            if (StringUtil.isStringNotEmpty(in.getStringExtra(key)))
                return in.getStringExtra(key);
        }
        String start = in.getStringExtra("StartDate");
        String end = in.getStringExtra("EndDate");
        return (start == null ? "" : start) + (end == null ? "" : " ~ " + end);
    }

    /** The bill page of the server: the bill (or statement) named by the extras. */
    private String billLink(Intent in) {
        Uri.Builder b = Uri.parse(APPConstants.WEB_ROOT + getString(R.string.shell_send_bill_path)).buildUpon();
        b.appendQueryParameter("ContactId", UserLoginInfo.getInstances().getContactId());
        for (String key : new String[]{"classType", "BusiId", "ClientId", "StartDate", "EndDate", "ClientCode"}) {
            String v = in.getStringExtra(key);
            if (StringUtil.isStringNotEmpty(v))
                b.appendQueryParameter(key, v);
        }
        if (in.hasExtra("RadType"))
            b.appendQueryParameter("RadType", String.valueOf(in.getIntExtra("RadType", 0)));
        if (in.getBooleanExtra("isoverduepay", false))
            b.appendQueryParameter("isoverduepay", "true");
        return b.build().toString();
    }
}
