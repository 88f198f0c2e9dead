/*
 * Shows a web page opened from a push notification. The title bar takes the "Title" extra, and the
 * WebView loads the "RedirectUrl" extra.
 */
package com.obbedor.wise.seller.activity.push;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * Opened from a push notification: shows the page of the "RedirectUrl" extra under the
 * message's "Title".
 */
public class PushWebActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getIntent().getStringExtra("Title"));
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        // With a WebViewClient set, links followed on the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        String redirectUrl = getIntent().getStringExtra("RedirectUrl");
        // Without a URL the WebView stays blank under the title.
        if (redirectUrl != null)
            webView.loadUrl(redirectUrl);
    }
}
