/*
 * Shows a web page in the shared shell layout, titled from resources and loading the URL given as
 * the HelpUrl extra. Without that extra the WebView stays empty.
 */
package com.obbedor.wise.seller.activity.help;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Help centre: shows the help document the "HelpUrl" extra names.
 */
public class HelpCenterActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_help_center));
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        String helpUrl = getIntent().getStringExtra("HelpUrl");
        if (helpUrl != null)
            webView.loadUrl(helpUrl);
    }
}
