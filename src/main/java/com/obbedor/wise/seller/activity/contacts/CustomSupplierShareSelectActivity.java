/*
 * Lets the user choose a share-state filter: all, shared or not shared. initView marks the current
 * choice from the "Id" extra: empty means all, "0" means not shared, and any other value means
 * shared. onClick returns the chosen Id and a display Name with result code 6, then closes.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class CustomSupplierShareSelectActivity extends BaseActivity implements View.OnClickListener
{
    private String className = CustomSupplierShareSelectActivity.class.getSimpleName();

    private String selectedId = "";

    private TitleBarView titleBar = null;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_supplier_share_select);
        initView();
    }

    private void initView()
    {
        selectedId = getIntent().getStringExtra("Id");

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("共享状态");

        // Only one of the three check images is left visible. For example, an Id of "1" or "5"
        // falls to the last branch and marks shared.
        if(StringUtil.isStringEmpty(selectedId))
        {
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.INVISIBLE);
        }else if("0".equals(selectedId)){
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.INVISIBLE);
        }else{
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.VISIBLE);
        }

        // All three rows are handled by this activity's onClick.
        findViewById(R.id.ll_all).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.ll_not_share).setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent = new Intent();
        // The Ids written here ("" for all, "1" for shared, "0" for not shared) are the same
        // values initView reads back, so the result can be passed in again as "Id".
        switch (v.getId())
        {
            case R.id.ll_all:
                intent.putExtra("Id", "");
                intent.putExtra("Name", "全部");
                break;
            case R.id.ll_share:
                intent.putExtra("Id", "1");
                intent.putExtra("Name", "共享");
                break;
            case R.id.ll_not_share:
                intent.putExtra("Id", "0");
                intent.putExtra("Name", "未共享");
                break;
        }

        // The result code is 6, not RESULT_OK, so the caller must check for 6. A click on any
        // other view still returns code 6 with no extras.
        CustomSupplierShareSelectActivity.this.setResult(6, intent);
        CustomSupplierShareSelectActivity.this.finish();
    }
}
