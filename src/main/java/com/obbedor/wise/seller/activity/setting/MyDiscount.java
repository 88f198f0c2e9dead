package com.obbedor.wise.seller.activity.setting;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * My discounts and coupons for buying the program (home menu, pushed messages).
 * The page comes from the server the settings name.
 */
public class MyDiscount extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_discount));
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(APPConstants.WEB_ROOT + getString(R.string.shell_discount_page_path));
    }
}
