package com.obbedor.wise.seller.activity.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * The home-page ad: shows the page of the "AdUrl" extra (the home ad area, or a pushed link
 * marked flag=home_ad). The title is the ad's title (BaseActivity.adTitle).
 */
public class AdActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(adTitle);
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        webView.setWebViewClient(new WebViewClient());
        String adUrlExtra = getIntent().getStringExtra("AdUrl");
        if (adUrlExtra != null)
            webView.loadUrl(adUrlExtra);
    }
}
