/*
 * Lets a user who signed in through WeChat link a phone number or user name to an account, or
 * start registering a new one. Typing in the field turns the next button on and off. Tapping it
 * sends the trimmed text to LoginBusiness.checkAccountIsExist, and replies arriving in handle are
 * routed by action name to handleAccountCheck or goToVerification. Depending on the reply's flags
 * and State, the screen shows a dialog or toast, requests a registration code through
 * RegisterBusiness, or opens the password screen. The WXNickName, WXHeadImgUrl and WXUnionId
 * extras of the launching intent are passed on to whichever next screen opens.
 */
package com.obbedor.wise.seller.activity.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.JoYinEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.newfunction.NewFunctionUtil;
import com.obbedor.wise.seller.business.LoginBusiness;
import com.obbedor.wise.seller.business.RegisterBusiness;
import com.obbedor.wise.seller.h5.PageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WXBindAccountActivity extends BaseActivity implements View.OnClickListener {
    private JoYinEditText accountInput;
    private TextView nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Product type 51 gets its own layout. Both layouts must provide the titleBar, tv_next,
        // tv_account_label and et_account ids, or findViewById returns null and the setup calls
        // below throw.
        if (BusiUtil.getProductType() == 51) {
            setContentView(R.layout.activity_wxbind_account_order);
        } else {
            setContentView(R.layout.activity_wxbind_account);
        }
        initLayoutHook();
        initViews();
    }

    private void initViews() {
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle("绑定账号");
        initNextButton();
        initAccountInput();
    }

    /**
     * The button starts unclickable; only the text watcher in initAccountInput turns clicks on.
     */
    private void initNextButton() {
        this.nextButton = (TextView) findViewById(R.id.tv_next);
        this.nextButton.setOnClickListener(this);
        this.nextButton.setClickable(false);
    }

    private void initAccountInput() {
        final TextView accountHintText = (TextView) findViewById(R.id.tv_account_label);
        this.accountInput = (JoYinEditText) findViewById(R.id.et_account);
        this.accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The trimmed length is tested, so input of only spaces leaves the button
                // disabled, matching the trimmed text that checkAccount sends.
                if (s.toString().trim().length() > 0) {
                    WXBindAccountActivity.this.nextButton.setClickable(true);
                    // For product type 51 the enabled button is a dark fill at alpha 50 of 255
                    // rather than the blue drawable; the disabled branch uses alpha 30.
                    if (BusiUtil.getProductType() == 51) {
                        WXBindAccountActivity.this.nextButton.setTextColor(WXBindAccountActivity.this.getResources().getColor(R.color.white));
                        WXBindAccountActivity.this.nextButton.setBackgroundColor(Color.parseColor("#000019"));
                        WXBindAccountActivity.this.nextButton.getBackground().setAlpha(50);
                    } else {
                        WXBindAccountActivity.this.nextButton.setTextColor(WXBindAccountActivity.this.getResources().getColor(R.color.white));
                        WXBindAccountActivity.this.nextButton.setBackground(WXBindAccountActivity.this.getResources().getDrawable(R.drawable.btn_blue_background));
                    }
                    // INVISIBLE rather than GONE keeps the label's space, so the layout does not
                    // shift as text appears or clears.
                    accountHintText.setVisibility(View.VISIBLE);
                } else {
                    WXBindAccountActivity.this.nextButton.setClickable(false);
                    if (BusiUtil.getProductType() == 51) {
                        WXBindAccountActivity.this.nextButton.setTextColor(Color.parseColor("#C9C8C8"));
                        WXBindAccountActivity.this.nextButton.setBackgroundColor(Color.parseColor("#000019"));
                        WXBindAccountActivity.this.nextButton.getBackground().setAlpha(30);
                    } else {
                        WXBindAccountActivity.this.nextButton.setTextColor(Color.parseColor("#C9C8C8"));
                        WXBindAccountActivity.this.nextButton.setBackgroundColor(Color.parseColor("#DCDCDC"));
                    }
                    accountHintText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next) {
            checkAccount();
        }
    }

    /**
     * handleAccountCheck reads the field again instead of receiving this value, so text edited
     * before the reply arrives is what it uses.
     */
    private void checkAccount() {
        String phone = this.accountInput.getText().toString().trim();
        new LoginBusiness(this).checkAccountIsExist(phone);
    }

    /**
     * Only BusinessData messages are handled. A reply with RP_IsSuccess false shows its RP_Message
     * in a dialog whatever the action, and successful replies with other action names are ignored.
     * A JSONException is printed and the screen stays as it is; this includes one thrown by
     * handleAccountCheck when Data or State is absent.
     */
    @Override
    public void handle(Object msg, MessageType msgType) {
        try {
            if (msg instanceof BusinessData) {
                BusinessData busiData = (BusinessData) msg;
                JSONObject jsonObj = busiData.getData();
                if (jsonObj.getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_CHECK_ACCOUNT_IS_EXIST".equals(busiData.getActionName())) {
                        handleAccountCheck(jsonObj);
                    } else if (RegisterBusiness.ACT_RegisterYzm.equals(busiData.getActionName())) {
                        goToVerification("");
                    }
                } else {
                    sendMessageToActivity(jsonObj.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order. IsRegisterQSM wins first, then IsBindWX stops with a toast, and
     * only then does State choose a branch. A flag that is absent counts as false because of the
     * has checks. For example, Data {State:1, IsBindWX:true} shows the toast and never opens the
     * password screen. State values other than 1, 2 or 3 do nothing.
     */
    private void handleAccountCheck(JSONObject jsonObj) throws JSONException {
        if (jsonObj.getJSONObject("Data").has("IsRegisterQSM")
                && jsonObj.getJSONObject("Data").getBoolean("IsRegisterQSM")) {
            confirm("手机号已在七色米注册", "此手机号在七色米已注册，七色米产品在智慧商贸基础升级，拥有更人性化界面，速度更快。", "下载七色米", "取消",
                    (dialog, id) -> onDownloadQsmClick(dialog, id), (dialog, id) -> onCancelQsmClick(dialog, id), 1);
            return;
        }
        int accountState = jsonObj.getJSONObject("Data").getInt("State");
        if (jsonObj.getJSONObject("Data").has("IsBindWX") && jsonObj.getJSONObject("Data").getBoolean("IsBindWX")) {
            AndroidUtil.showToastMessage(this, "该手机号/用户名已绑定其他微信账号", Toast.LENGTH_LONG);
            return;
        }
        final String phoneOrUserName = this.accountInput.getText().toString();
        if (accountState == 3) {
            // Only text that passes the mobile-number check can start registration; other text in
            // this state gets the alert.
            if (CommonUtil.checkMobileNum(phoneOrUserName.trim())) {
                if (51 == BusiUtil.getProductType()) {
                    NewFunctionUtil.showNoRegisterTipDialog(this.baseAct);
                    return;
                }
                RegisterBusiness busi = new RegisterBusiness(this);
                // A successful reply to this request comes back to handle as ACT_RegisterYzm,
                // which calls goToVerification.
                busi.getRegisterVericode(phoneOrUserName.trim());
                return;
            }
            alert("绑定老用户，请输入正确的用户名；\n注册新用户，请输入正确的手机号。", "知道了", (dialog, id) -> onDismissClick(dialog, id));
        } else if (accountState == 1) {
            InputPasswordActivity.launchActivityForWXBind(this, phoneOrUserName, getIntent().getStringExtra("WXNickName"), getIntent().getStringExtra("WXHeadImgUrl"), getIntent().getStringExtra("WXUnionId"));
            // finish drops this screen from the back stack, so going back from the password screen
            // does not return here.
            finish();
        } else if (accountState == 2) {
            // Both buttons finish the activity after their own action, so either choice leaves
            // this screen.
            confirm(jsonObj.getString(BusinessData.RP_Message), "下载安装", "知道了",
                    (dialog, id) -> { onOpenDownloadPageClick(dialog, id); finish(); },
                    (dialog, id) -> { onIgnoreClick(dialog, id); finish(); });
        }
    }

    private static void onDownloadQsmClick(DialogInterface dialog, int id) {
        PageUtils.toDownloadQSM();
    }

    private static void onDismissClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void onOpenDownloadPageClick(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("http://download.example/"));
        startActivity(intent);
    }

    /**
     * Rereads and trims the field, so the verification screen gets the same value the code request
     * was sent for.
     */
    private void goToVerification(String verifyCode) {
        VerificationCodeActivity.launchActivityForBandWX(this, this.accountInput.getText().toString().trim(),
                verifyCode, getIntent().getStringExtra("WXNickName"), getIntent().getStringExtra("WXHeadImgUrl"), getIntent().getStringExtra("WXUnionId"));
        finish();
    }

    private void initLayoutHook() {
    }

    private static void onIgnoreClick(DialogInterface dialog, int id) {
    }

    private static void onCancelQsmClick(DialogInterface dialog, int id) {
    }
}
