/*
 * Runs the seller registration screen: it collects phone, password, confirmation, industry,
 * verification code and optional contact and inviter details, then sends them through
 * RegisterBusiness. Text watchers and the industry picker result fill a five-slot submitStates
 * list, and updateSubmitButton turns the title bar's "完成" button from a gray no-op into a live
 * submit only when every slot is true. Both the code request and the final submit are
 * asynchronous: they clear canClick, and handle() receives the BusinessData reply, sets canClick
 * back and branches on the action name. A successful code request starts the one-second countdown
 * Runnable. A successful submit stores the phone in SharedPreferences and opens the login screen.
 */
package com.obbedor.wise.seller.activity.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.CustomEditText;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.JoYinEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.RegisterBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements  View.OnClickListener{

    /**
     * Sends both the verification code request and the final registration. Its replies arrive
     * later through handle(), not as return values.
     */
    RegisterBusiness registerBusiness = null;
    TitleBarView titleBar = null; // 标题栏
    /**
     * Readiness flags indexed 0 phone, 1 password, 2 confirm password, 3 industry, 4 verification
     * code. The list is created with five false entries in initViews, and the watchers and
     * onActivityResult set them.
     */
    List<Boolean> submitStates = null;
    /**
     * Seconds left on the resend countdown. The Runnable reduces it by one per tick and puts it
     * back to 60 when it reaches 0.
     */
    int sumSec = 60; // 验证码计时
    Handler handler = new Handler();

    private JoYinEditText phoneEdit; //手机号
    private JoYinEditText passwordEdit; //设置密码
    private JoYinEditText confirmPasswordEdit; //确认密码
    private JoYinEditText veriCodeEdit; // 验证码
    private JoYinEditText veriCodeEditAlt;
    private ImageView showPasswordIcon; // 密码显示按钮
    private ImageView showConfirmPasswordIcon; // 确认密码显示按钮
    private Button getVeriCodeButton; // 获取验证码按钮
    private String logTag = "RegisterActivity"; // 打印log的标签
    private boolean isShowPwd = false;
    private boolean isShowConfirmPwd = false;
    private CustomEditText linkManEdit = null;
    private CustomEditText linkTelEdit = null;
    private CustomEditText contactNameEdit = null;
    private DropDownView industryDropDown = null; // 商户行业
    private CustomEditText inviteEdit = null; //邀请人账号
    /**
     * Shared by the contact phone and contact name watchers. It stops the setText call inside a
     * watcher from trimming again when the watcher re-enters.
     */
    private boolean canSpace = true;//联系电话去空格

    private String phone = "";// 手机号
    private String contactName = ""; // 联系人
    private String password = ""; // 获取密码
    private String rePassword = ""; // 确认密码
    private String businessType = ""; // 商户行业
    private String inviter = ""; // 邀请人
    private String linkMan = ""; // 联系人
    private String linkTel = "";

    /**
     * Cleared just before a network request and set back in handle() when a reply comes in. A
     * second tap in the meantime only shows a tip.
     */
    private boolean canClick = true; // 防止重复提交请求

    /**
     * Countdown tick, posted once a second after a code is sent. Trace: handle() shows "60 秒" and
     * posts the first tick, which shows 59. The ticks continue down to 1. The tick that reaches 0
     * restores the button text, background and enabled state, re-enables the phone field and
     * resets sumSec to 60 without reposting itself.
     */
    Runnable run = new Runnable(){
        @Override
        public void run() {
            sumSec--;
            if(sumSec == 0){
                getVeriCodeButton.setText("获取验证码");
                sumSec = 60;
                handler.removeCallbacks(run);
                getVeriCodeButton.setBackgroundResource(R.drawable.blue_rounded);
                getVeriCodeButton.setEnabled(true);
                phoneEdit.setEnabled(true);
            }else{
                getVeriCodeButton.setText(sumSec+" 秒");
                handler.postDelayed(this,1000);
            }
        }
    };

    private Map<String, String> paramMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when BaseActivity's onCreate
        // runs.
        mustLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // initViews must come before bindListener, because bindListener attaches listeners to the
        // show-password icons that initViews looks up.
        initViews();
        setImmersion();
        bindListener();
    }

    private void initViews(){
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitleCenter("注册"); //设置页面标题
        titleBar.showBackText();
        TextView mTextView = (TextView) findViewById(R.id.ourTel);
        mTextView.setText(UserLoginInfo.getInstances().getKFTel());

        veriCodeEdit = (JoYinEditText) findViewById(R.id.veri_code); //验证码
        veriCodeEditAlt = (JoYinEditText) findViewById(R.id.veri_code);
        showPasswordIcon = (ImageView) findViewById(R.id.ivShowPassword); //显示密码按钮
        showConfirmPasswordIcon = (ImageView) findViewById(R.id.ivShowConfirmPassword); //显示确认密码按钮
        getVeriCodeButton = (Button) findViewById(R.id.get_veri_code_btn); //获取验证码按钮
        getVeriCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestVerifyCode();
            }
        });

        // Starts the submit button gray, with a listener that does nothing. updateSubmitButton
        // swaps in the real listener once every slot of submitStates is true.
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn_gray, new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        },"完成");
        titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
        submitStates = new ArrayList<>();
        submitStates.add(false);
        submitStates.add(false);
        submitStates.add(false);
        submitStates.add(false);
        submitStates.add(false);
        // The business object is handed this activity. Its replies come back through the handle()
        // override below.
        registerBusiness = new RegisterBusiness(this);

        //手机号
        phoneEdit = (JoYinEditText) findViewById(R.id.etUserPhone);
        phoneEdit.setHint("手机号");
        // Every edit first disables the code button, and it is re-enabled only when the text is
        // exactly 11 characters long. Slot 0 depends only on the field being non-empty, so a short
        // number can still enable submit. submitRegister then rejects it with the format check.
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                getVeriCodeButton.setTextColor(getResources().getColor(R.color.form_value));
                getVeriCodeButton.setEnabled(false);
                if(StringUtil.isStringNotEmpty(phoneEdit.getText().toString())){
                    phoneEdit.setClearIconVisible(true);
                    submitStates.set(0, true);
                } else {
                    submitStates.set(0, false);
                    phoneEdit.setClearIconVisible(false);
                }
                updateSubmitButton();
                if(s.length() == 11){
                    getVeriCodeButton.setTextColor(getResources().getColor(R.color.text_color_one));
                    getVeriCodeButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        linkManEdit = (CustomEditText) findViewById(R.id.linkMan);//联系人

        linkTelEdit = (CustomEditText) findViewById(R.id.linkTel);//个人联系电话
        final EditText edTextView = linkTelEdit.getTextValueView();
        edTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text contains a space, leading and trailing spaces are trimmed and the
                // text is written back. For example, " 1381" becomes "1381" and the cursor moves
                // to position 4. setText runs this watcher again. At that point canSpace is false,
                // so the else branch only sets it back to true and no loop occurs. trim() does not
                // remove interior spaces.
                if(edTextView.getText().toString().indexOf(" ")>-1 && canSpace == true ){
                    canSpace = false;
                    String temp = edTextView.getText().toString().trim();
                    edTextView.setText(temp);
                    try{
                        Selection.setSelection(edTextView.getText(), temp.length());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    if(!canSpace){
                        canSpace = true;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        contactNameEdit = (CustomEditText) findViewById(R.id.contactName);
        industryDropDown = (DropDownView) findViewById(R.id.ContactIndustry);
        industryDropDown.findViewById(R.id.mustInput).setVisibility(View.VISIBLE);
        industryDropDown.setOnClickListener(this);
        inviteEdit = (CustomEditText) findViewById(R.id.invitephoneNum);
        inviteEdit.setHint("填写邀请人账户");
        inviteEdit.setHintColor(ContextCompat.getColor(RegisterActivity.this,R.color.gray_little));
        inviteEdit.setTextcolor(getResources().getColor(R.color.login_text_new));
        // 设置密码
        passwordEdit = (JoYinEditText) findViewById(R.id.etPassword);
        // First of two watchers on the password field. This one updates slot 1 and the submit
        // button, and the one added further down only switches the clear icon.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if(StringUtil.isStringNotEmpty(passwordEdit.getText().toString())){
                    submitStates.set(1, true);
                    passwordEdit.setClearIconVisible(true);
                } else {
                    submitStates.set(1, false);
                    passwordEdit.setClearIconVisible(false);
                }

                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        //确认密码
        confirmPasswordEdit = (JoYinEditText) findViewById(R.id.etConfirmPassword);
        // 验证码
        veriCodeEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if(StringUtil.isStringNotEmpty(veriCodeEdit.getText().toString())){
                    submitStates.set(4, true);
                } else {
                    submitStates.set(4, false);
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //确认密码
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if(StringUtil.isStringNotEmpty(confirmPasswordEdit.getText().toString())){
                    submitStates.set(2, true);
                } else {
                    submitStates.set(2, false);
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
//联系人
        contactNameEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same trim-once scheme and the same shared canSpace flag as the contact
                // phone watcher above.
                if(contactNameEdit.getText().toString().indexOf(" ")>-1 && canSpace == true){
                    canSpace = false;
                    String temp = contactNameEdit.getText().toString().trim();
                    contactNameEdit.setText(temp);
                    try{
                        Selection.setSelection(contactNameEdit.getText(), temp.length());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    if(!canSpace){
                        canSpace = true;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入时显示叉号
                if(s.toString().length() >0){
                    passwordEdit.setClearIconVisible(true);
                }else{
                    passwordEdit.setClearIconVisible(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入时显示叉号
                if(s.toString().length() > 0){
                    confirmPasswordEdit.setClearIconVisible(true);
                }else{
                    confirmPasswordEdit.setClearIconVisible(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        TextView useTip = (TextView) findViewById(R.id.use_tip);
        // Html.fromHtml wraps the text in <u> so both links are drawn underlined. The service
        // number is read from UserLoginInfo again here, which replaces the plain text set at the
        // top of initViews.
        useTip.setText(Html.fromHtml("<u>使用条款</u>"));
        TextView ourTel = (TextView) findViewById(R.id.ourTel);
        ourTel.setText(Html.fromHtml("<u>"+UserLoginInfo.getInstances().getKFTel()+"</u>"));
        useTip.setOnClickListener(this);
        ourTel.setOnClickListener(this);

        industryDropDown.setLabelColor(ContextCompat.getColor(RegisterActivity.this,R.color.about_label));
        industryDropDown.setContentWeight(4.66f);
        industryDropDown.setTextHintColor(ContextCompat.getColor(RegisterActivity.this,R.color.gray_little));
        // The focus listeners decide whether the clear icon and the show-password icon are
        // visible. Text watchers alone handle typing, not leaving the field.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onPasswordFocusChange(hasFocus);
            }
        });
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onConfirmPasswordFocusChange(hasFocus);
            }
        });
    }

    // 密码框焦点变化时切换叉号和显示密码按钮
    private void onPasswordFocusChange(boolean hasFocus){
        if(hasFocus){
            if(passwordEdit.getText().toString().length() > 0){
                passwordEdit.setClearIconVisible(true);
            }
            showPasswordIcon.setVisibility(View.VISIBLE);
        }else{
            passwordEdit.setClearIconVisible(false);
            if(passwordEdit.getText().toString().length() > 0){
                showPasswordIcon.setVisibility(View.VISIBLE);
            }else{
                showPasswordIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 确认密码框焦点变化时切换叉号和显示密码按钮
    private void onConfirmPasswordFocusChange(boolean hasFocus){
        if(hasFocus){
            if(confirmPasswordEdit.getText().toString().length() > 0){
                confirmPasswordEdit.setClearIconVisible(true);
            }
            showConfirmPasswordIcon.setVisibility(View.VISIBLE);
        }else{
            confirmPasswordEdit.setClearIconVisible(false);
            if(confirmPasswordEdit.getText().toString().length() > 0){
                showConfirmPasswordIcon.setVisibility(View.VISIBLE);
            }else{
                showConfirmPasswordIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Validates only the phone number before asking the server for a code. The contact and inviter
     * fields it reads here are not part of this request. The button's countdown state changes
     * later in handle() after the server confirms, not when the request is sent.
     */
    private void requestVerifyCode() {
        linkMan = linkManEdit.getText().toString();
        linkTel = linkTelEdit.getText().toString();
        inviter = inviteEdit.getTextStr();
        phone = phoneEdit.getText().toString().trim();
        //手机非空校验
        if(StringUtil.isStringEmpty(phone))
        {
            AndroidUtil.showToastMessage(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_LONG);
            phoneEdit.requestFocus();
            return;
        }else if(!CommonUtil.checkMobileNum(phone)){
            AndroidUtil.showToastMessage(RegisterActivity.this, "手机号码格式错误", Toast.LENGTH_LONG);
            phoneEdit.requestFocus();
            return;
        }
        try {
            // canClick stays false until handle() gets any reply. A tap during that window only
            // shows the repeat-submit tip.
            if(canClick) {
                canClick = false;
                registerBusiness.getRegisterVericode(phone);
            } else {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.register_same_submit_tip), Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.toString());
        }
    }

    @Override
    public void handle(Object result, MessageType msgType) {
        try {
            if (result instanceof BusinessData) {
                BusinessData busiData = (BusinessData) result;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (registerBusiness.ACT_RegisterYzm.equals(busiData
                            .getActionName())) {
                        //点击验证码后的UI改变
                        canClick = true;
                        // Removes any pending tick before posting a new one so only one countdown
                        // runs. The phone field is locked so the number cannot change while the
                        // code is valid.
                        handler.removeCallbacks(run);
                        handler.postDelayed(run,1000);
                        phoneEdit.setEnabled(false);
                        getVeriCodeButton.setBackgroundColor(getResources().getColor(R.color.no_click_color));
                        getVeriCodeButton.setEnabled(false);
                        getVeriCodeButton.setText(sumSec+" 秒");
                        AndroidUtil.showToast("验证码已发送");

                    } else if (registerBusiness.ACT_RegisterSubmitPhone.equals(busiData.getActionName())) {
                        canClick = true;
                        AndroidUtil.showToastMessage(RegisterActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        //保存手机号
                        SharedPreferences preferences = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
                        preferences.edit().putBoolean(phone + "isRememberPhone", false).commit();
                        preferences.edit().putString(phone + "PhonePassword", "").commit();
                        preferences.edit().putString("Phone", phone).commit();
                        goLogin();
                    }
                } else {
                    canClick = true;//提交按钮防轰炸
                    AndroidUtil.showToastMessage(RegisterActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives focus to the phone field every time the screen comes back to the foreground.
        phoneEdit.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so a posted tick cannot change views after the activity is gone.
        handler.removeCallbacks(run);
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Reports the click to the GrowingIO analytics agent before the switch runs.
        VdsAgent.onClick(this, view);
        switch (view.getId()){
            case R.id.use_tip:
                Intent intent = new Intent();
                intent.setClass(this,UseTipActivity.class);
                startActivity(intent);
                break;
            case R.id.ourTel:
                // ACTION_CALL dials the service number directly rather than opening the dialer.
                Intent callIntent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + UserLoginInfo.getInstances().getKFTel()));
                startActivity(callIntent);
                break;
            case R.id.ContactIndustry:
                // Opens the shared selection screen with request code 1 and passes the current id
                // and name so the choice is preselected. The result comes back in
                // onActivityResult.
                intent = new Intent();
                intent.putExtra("ClassType", WiseActions.Register_Action);
                intent.setAction(WiseActions.CommonSelect_Action);
                intent.putExtra("SelectedId",businessType);
                intent.putExtra("Name", industryDropDown.getText());
                startActivityForResult(intent,1);
                break;
        }
    }

    /**
     * Installed on the title bar button only when every readiness slot is true.
     */
    private View.OnClickListener submitButtonEnableListener = new View.OnClickListener(){
        public void onClick(View v) {
            submitRegister();
        }
    };
    private View.OnClickListener submitButtonUnableListener  = new View.OnClickListener(){
        public void onClick(View v) {}
    };

    /**
     * Submit is enabled only if all five flags are true. For example, if phone, password,
     * confirmation and code are filled but no industry is picked, slot 3 is false and the button
     * stays gray with the no-op listener.
     */
    private void updateSubmitButton(){
        boolean submitEnable = true;
        for(int i = 0;i < submitStates.size();i++){
            if(!submitStates.get(i)){
                submitEnable = false;
            }
        }

        if(submitEnable){
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, submitButtonEnableListener,"完成");
            titleBar.setBtnRightFirstLLBackgroud(R.drawable.quick_title_back_btn);
        } else {
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn_gray, submitButtonUnableListener,"完成");
            titleBar.setBtnRightFirstLLBackgroud(R.color.main_search_background_n);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only request code 1 with result code 1. Slot 3 is set only when the returned id
        // is non-empty, and nothing here sets it back to false.
        if(requestCode == 1)
        {
            if(resultCode== 1){

                businessType = data.getStringExtra("SelectedId");
                industryDropDown.setText(data.getStringExtra("Name"));
                if(StringUtil.isStringNotEmpty(businessType)){
                    submitStates.set(3, true);
                    updateSubmitButton();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing a toast and focusing
     * that field. The order is phone, password (6 to 14 characters after trimming), confirmation
     * (same length rule and must match), optional contact phone, industry, optional inviter
     * (mobile number or email) and a code of exactly 6 characters. For example, a password of
     * "abc12" has length 5 and is rejected before the confirmation is read.
     */
    private void submitRegister() {

        linkMan = linkManEdit.getText().toString();
        linkTel = linkTelEdit.getText().toString();
        inviter = inviteEdit.getTextStr();

        phone = phoneEdit.getText().toString().trim();
        if(StringUtil.isStringEmpty(phone))
        {
            AndroidUtil.showToastMessage(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_LONG);
            phoneEdit.requestFocus();
            return;
        }else if(!CommonUtil.checkMobileNum(phone)){
            AndroidUtil.showToastMessage(RegisterActivity.this, "手机号码格式错误", Toast.LENGTH_LONG);
            phoneEdit.requestFocus();
            return;
        }
        password = passwordEdit.getText().toString().trim();
        if(StringUtil.isStringEmpty(password))
        {
            AndroidUtil.showToastMessage(RegisterActivity.this, "登录密码不能为空", Toast.LENGTH_LONG);
            passwordEdit.requestFocus();
            return;
        }else if(password.length() < 6 || password.length() > 14){
            AndroidUtil.showToastMessage(RegisterActivity.this, "密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
            passwordEdit.requestFocus();
            return;
        }else{
            rePassword = confirmPasswordEdit.getText().toString().trim();
            if(StringUtil.isStringEmpty(rePassword)){
                AndroidUtil.showToastMessage(RegisterActivity.this, "确认密码不能为空", Toast.LENGTH_LONG);
                confirmPasswordEdit.requestFocus();
                return;
            }else if(rePassword.length() < 6 || rePassword.length() > 14){
                AndroidUtil.showToastMessage(RegisterActivity.this, "确认密码长度需介于6~14个字符之间的非空格字符", Toast.LENGTH_LONG);
                confirmPasswordEdit.requestFocus();
                return;
            }else if(!password.equals(rePassword)){
                AndroidUtil.showToastMessage(RegisterActivity.this, "确认密码与密码不一致", Toast.LENGTH_LONG);
                confirmPasswordEdit.requestFocus();
                return;
            }else if(StringUtil.isStringNotEmpty(linkTel) && !StringUtil.isTelphoneNumb(linkTel))
            {
                AndroidUtil.showToastMessage(RegisterActivity.this, "联系电话格式有误", Toast.LENGTH_LONG);
                linkTelEdit.requestFocus();
                return;
            } else{
                contactName = contactNameEdit.getText().toString();
                if(StringUtil.isStringEmpty(businessType))
                {
                    AndroidUtil.showToastMessage(RegisterActivity.this, "请选择商户行业", Toast.LENGTH_LONG);
                    return;
                }else if(StringUtil.isStringNotEmpty(inviter) && !CommonUtil.checkMobileNum(inviter) && !CommonUtil.checkEmail(inviter)){
                    AndroidUtil.showToastMessage(RegisterActivity.this, "邀请人手机号码/邮箱格式错误", Toast.LENGTH_LONG);
                    inviteEdit.requestFocus();
                    return;
                }else if(StringUtil.isStringEmpty(veriCodeEdit.getText().toString())){
                    AndroidUtil.showToastMessage(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_LONG);
                    veriCodeEdit.requestFocus();
                    return;
                }else if(veriCodeEdit.getText().toString().length() != 6){
                    AndroidUtil.showToastMessage(RegisterActivity.this, "验证码长度不正确", Toast.LENGTH_LONG);
                    veriCodeEdit.requestFocus();
                    return;
                }
            }
        }

        try {
            // Same duplicate-request guard as the code request. handle() sets canClick back to
            // true on either outcome.
            if(canClick){
                canClick = false;
                registerBusiness.registerSubmitPhone(phone, businessType, password,
                        rePassword, veriCodeEdit.getText().toString(), contactName, linkMan, linkTel, inviter);
            } else {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.register_same_submit_tip), Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the new phone and password to the login screen along with an isRegister flag, then
     * closes this screen so Back does not return to it.
     */
    public void goLogin(){
        Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
        intent.putExtra("isRegister",true);
        intent.putExtra("phoneNum", phone);
        intent.putExtra("password", password);
        startActivity(intent);
        this.finish();
    }

    //绑定按钮事件
    private void bindListener() {
        // One listener serves both eye icons and decides by view id which field to toggle.
        View.OnClickListener listener=new View.OnClickListener() {
            //根据不同的id调用不同的点击事件,在指定的方法里
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ivShowPassword:
                        showPassword();
                        break;
                    case R.id.ivShowConfirmPassword:
                        showConfirmPassword();
                        break;
                }
            }
        };
        showPasswordIcon.setOnClickListener(listener);
        showConfirmPasswordIcon.setOnClickListener(listener);
    }


    //点击密码显示后的事件
    private void showPassword(){
        // Each click flips the flag. If it was true, the field gets the visible-password variation
        // and the show icon. Otherwise it gets masked text and the hide icon. Because the flag
        // starts false, the first click applies masking.
        if(isShowPwd){
            isShowPwd = false;
            showPasswordIcon.setImageResource(R.drawable.show_password);
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            isShowPwd = true;
            showPasswordIcon.setImageResource(R.drawable.hide_password);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    //点击确认密码显示后的返回事件
    private void showConfirmPassword(){
        // Same toggle as showPassword, using the confirmation field and its own flag and icon.
        if(isShowConfirmPwd){
            isShowConfirmPwd = false;
            showConfirmPasswordIcon.setImageResource(R.drawable.show_password);
            confirmPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            isShowConfirmPwd = true;
            showConfirmPasswordIcon.setImageResource(R.drawable.hide_password);
            confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    //隐藏键盘
    @Override
    public void finish() {
        // After super.finish, the soft keyboard is closed using the phone field's window token so
        // it does not stay open as the screen closes.
        super.finish();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        }
    }
}
