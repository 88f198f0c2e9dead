package com.obbedor.wise.seller.activity.help;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * The help page of one module (the "ModuleId" extra, see HelpCenterModuleIdConstant), opened by
 * a shake or the help button of a screen. While it is open IsOpenHelpPage is set, so further
 * shakes do not stack help pages.
 */
public class HelpPageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsOpenHelpPage = true;
        setContentView(R.layout.shell_web_page);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_help));
        String moduleId = getIntent().getStringExtra("ModuleId");
        WebView webView = (WebView) findViewById(R.id.shell_web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(APPConstants.WEB_ROOT + getString(R.string.shell_help_page_path)
                + (moduleId == null ? "" : moduleId));
    }

    @Override
    protected void onDestroy() {
        IsOpenHelpPage = false;
        super.onDestroy();
    }
}
