/*
 * Marketing menu screen. It sets its title and opens the influence tool when that entry is tapped.
 */
package com.obbedor.wise.seller.activity.marketing;

import android.content.Intent;
import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * The marketing menu of the home screen: opens the marketing tools (慧推文, InfluenceActivity).
 */
public class MarketingMainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_marketing_main);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_marketing));
        // InfluenceActivity is started with an explicit class, so no intent action needs to be
        // registered for it.
        findViewById(R.id.shell_marketing_influence).setOnClickListener(v ->
                startActivity(new Intent(MarketingMainActivity.this, InfluenceActivity.class)));
    }
}
