package com.obbedor.wise.seller.activity.pay;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * The records of what was paid for the program (account info, buy records).
 * The page comes from the server the settings name.
 */
public class OrderListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_order_list));
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(APPConstants.WEB_ROOT + getString(R.string.shell_order_list_page_path));
    }
}
