/*
 * Shows the automatic product relating page and closes it with result code 123 on every exit: the
 * title back button, the back key, and the relate button after the server accepts a config save.
 * The relate button posts ConfigType 17 with ConfigValue 0 through AsyncRequestUtil. Only on
 * success does it clear the shared LoginActivity.IsAutoProductRelate flag and finish, so the
 * starting activity gets the same result code whichever way the page closed.
 */
package com.obbedor.wise.seller.order.marketing;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@tag 智能关联商品页面，点击按钮后关闭自动关联并返回
 */
public class IntelligenceReletedProduct extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intelligence_releted_product);
        findViewById(R.id.ll_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Result 123 is the one code this page ever sets, so the caller cannot tell which
                // exit was taken.
                setResult(123);
                finish();
            }
        });
        findViewById(R.id.btn_releted).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                JSONObject body = new JSONObject();
                try {
                    // ConfigType 17 is the same setting the dialog turns on with value 1; here
                    // value 0 turns it off.
                    body.put("ConfigType","17");
                    body.put("ConfigValue","0");

                } catch (JSONException e) {
                    // A failed put is only logged, and the request still goes out with whatever
                    // fields were set.
                    e.printStackTrace();
                }
                AsyncRequestUtil.getInstance(IntelligenceReletedProduct.this).request(APPUrl.URL_SaveSysConfig, body, new SuccessCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The flag is cleared only after the server confirms, so a failed request
                        // leaves both the flag and the page unchanged.
                        LoginActivity.IsAutoProductRelate = false;
                        setResult(123);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The back key returns 123 and closes the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(123);
            finish();
        }
        // The key event still reaches the superclass after finish has been requested.
        return super.onKeyDown(keyCode, event);
    }
}
