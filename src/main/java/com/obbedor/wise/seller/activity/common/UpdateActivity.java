/*
 * Shows the logged-in account's details and asks for the password before requesting a data sync
 * for an upgrade. The button sends the login name, the password and a sync type derived from the
 * UpdateType extra. On success it opens UpdateSuccessActivity with the same UpdateType and
 * IsFromSplash extras and closes; on failure it shows the server's Message. Leaving through the
 * title bar's left button or the back key skips the upgrade and continues to the next login step,
 * which is chosen by IsFromSplash.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.login.SplashLoginUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read when the button is pressed, and given focus when the screen opens.
     */
    private FormEditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update);

        initViews();
    }

    private void initViews(){
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);

        titleBar.setTitle("确认升级");

        titleBar.setBtnLeftOnClickListener(this::goToNextPage);

        // Only product type 51 replaces the tip text. UpdateType 1, which is also the default when
        // the extra is absent, picks the wording for an upgrade scheduled that night; any other
        // value picks the wording for an immediate upgrade of about ten minutes.
        if(51==BusiUtil.getProductType()){
            int update_type = getIntent().getIntExtra("UpdateType", 1);
            if (1==update_type) {
                ((TextView)findViewById(R.id.tv_update_tip)).setText(
                        "七色米·ERP将保留订货佳下所有数据信息，升级完成后可直接登录七色米·ERP，" +
                        "验证密码完成后，你可以正常使用订货佳系统。系统将会在今晚23点进行升级。");
            } else {
                ((TextView)findViewById(R.id.tv_update_tip)).setText(
                        "七色米·ERP将保留订货佳下所有数据信息，升级完成后可直接登录七色米·ERP，" +
                        "整个升级过程大概需要10分钟。");
            }
        }

        //显示用户名、合同编号等信息
        ((FormEditText)findViewById(R.id.contactName)).setText(UserLoginInfo.getInstances().getContactName());
        ((FormEditText)findViewById(R.id.userLoginName)).setText(UserLoginInfo.getInstances().getUserName());
        ((FormEditText)findViewById(R.id.contactCode)).setText(UserLoginInfo.getInstances().getContactCode());

        passwordEdit = (FormEditText) findViewById(R.id.password);

        findViewById(R.id.btn_update).setOnClickListener(this);

        passwordEdit.setFocus();
    }

    /**
     * Uses the same routing as the back key: the splash flow and the regular login flow each have
     * their own next step, and this screen closes either way.
     */
    private void goToNextPage(View v){
        if(getIntent().getBooleanExtra("IsFromSplash",false)){
            SplashLoginUtil.startNext();
        }else{
            LoginUtil.startNext();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_update){
            // An empty password stops here with a toast, so no request is sent.
            if(StringUtil.isStringEmpty(passwordEdit.getText())){
                AndroidUtil.showToast("请输入密码");
                return;
            }

            try {
                JSONObject params = new JSONObject();

                params.put("LoginPhone", UserLoginInfo.getInstances().getUserLoginName());
                params.put("LoginPassword", passwordEdit.getText());
                int update_type = getIntent().getIntExtra("UpdateType", 1);
                // UpdateType maps inversely to the server's SynType: 1 becomes 2, and any other
                // value, for example 0 or 2, becomes 1.
                params.put("SynType",(1 == update_type)?2:1);
                AsyncRequestUtil.getInstance().request(this::onUpdateSuccess,
                        UpdateActivity::showServerMessage, params, APPUrl.URL_SynDataToQSM_SYN);
            }catch (JSONException e){
            }
        }
    }

    private void onUpdateSuccess(JSONObject j) throws JSONException{
        Intent intent = new Intent();
        // Both extras are forwarded so the next screen chooses its wording and its back routing
        // the same way this one does.
        intent.putExtra("UpdateType",getIntent().getIntExtra("UpdateType", 1));
        intent.putExtra("IsFromSplash",getIntent().getBooleanExtra("IsFromSplash",false));
        intent.setClass(baseAct,UpdateSuccessActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Failure callback that shows the response's Message field as a toast; getString throws if
     * that field is absent.
     */
    private static void showServerMessage(JSONObject j) throws JSONException{
        AndroidUtil.showToast(j.getString("Message"));
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(getIntent().getBooleanExtra("IsFromSplash",false)){
                SplashLoginUtil.startNext();
            }else{
                LoginUtil.startNext();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
