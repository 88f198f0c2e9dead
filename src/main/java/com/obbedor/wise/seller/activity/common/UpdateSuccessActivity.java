/*
 * Shows the progress of an account upgrade and polls the server for its state. A Timer posts a
 * message every second to a Handler, which counts down from 600 seconds, shows the remaining time
 * as mm:ss and queries the upgrade state every ten seconds. State 3 marks the upgrade as done and
 * opens the download page, and state 2 shows a problem dialog; either one stops the timer, as does
 * reaching zero or destroying the activity. Back navigation logs out once the upgrade is done;
 * otherwise it continues to the next login step, chosen by IsFromSplash.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginUtil;
import com.obbedor.wise.seller.activity.login.SplashLoginUtil;
import com.obbedor.wise.seller.h5.PageUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from the UpdateType extra in initViews. A value of 1 means the upgrade is scheduled
     * for later, and any other value means it is running now.
     */
    private int update_type = 1;
    /**
     * Countdown length in seconds. 600 gives ten minutes, shown as 09:59 after the first tick.
     */
    private int remainingSeconds = 600;
    private TextView timeView = null;

    /**
     * Set only when the server reports state 3; it switches back navigation from the login flow to
     * logging out.
     */
    private boolean updated = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_success);

        initViews();
    }

    private void initViews(){
        update_type = getIntent().getIntExtra("UpdateType", 1);
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);
        titleBar.setBtnLeftOnClickListener(this::handleBackClick);
        if (1==update_type) {
            titleBar.setTitle("稍后升级");

            tv_title.setText("今日23:00开始升级");

            findViewById(R.id.iv_after_update).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_now_update).setVisibility(View.GONE);

            // The finish button, which opens the download page and closes this screen, is added
            // only for products other than type 51.
            if(51!=BusiUtil.getProductType()){
                titleBar.setBtnRightFirst(
                        R.drawable.title_finish_btn,
                        this::onFinishClick, "完成");
            }
            findViewById(R.id.btn_login).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.iv_after_update).setVisibility(View.GONE);
            findViewById(R.id.ll_now_update).setVisibility(View.VISIBLE);

            titleBar.setTitle("正在升级");

            if(51==BusiUtil.getProductType()){
                tv_title.setText("正在升级为七色米·ERP");
            }else {
                tv_title.setText("正在升级为七色米");
            }
        }

        // Must be assigned before the timer starts, because the first tick fires with no delay and
        // writes to this view.
        timeView =  (TextView)findViewById(R.id.tv_time);

        //每秒倒计时，每10秒查询一次升级结果
        timer.schedule(timerTask, 0, 1000);

        if(51==BusiUtil.getProductType()){
            Button btn_download = (Button)findViewById(R.id.btn_download);
            btn_download.setText("下载七色米·ERP移动端");

            Button btn_login = (Button)findViewById(R.id.btn_login);
            btn_login.setText("继续登录订货佳系统");
        }

        //启动同步动画
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.sync_round);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        findViewById(R.id.iv_update_icon).startAnimation(operatingAnim);

        findViewById(R.id.btn_download).setOnClickListener(UpdateSuccessActivity::onDownloadClick);
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClick);
    }

    /**
     * Before the upgrade finishes this continues to the next login step and closes; afterwards it
     * calls logout(false) instead.
     */
    private void handleBackClick(View view){
        if(updated){
            logout(false);
        }else {
            if(getIntent().getBooleanExtra("IsFromSplash",false)){
                SplashLoginUtil.startNext();
            }else{
                LoginUtil.startNext();
            }
            finish();
        }
    }

    private void onFinishClick(View v){
        PageUtils.toDownloadQSM();
        finish();
    }

    private static void onDownloadClick(View v){
        PageUtils.toDownloadQSM();
    }

    private void onLoginClick(View v){
        if(getIntent().getBooleanExtra("IsFromSplash",false)){
            SplashLoginUtil.startNext();
        }else{
            LoginUtil.startNext();
        }
        finish();
    }

    /**
     * The timer and its task are created with the activity, before onCreate schedules them; a
     * cancelled Timer cannot be scheduled again.
     */
    private final Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {    
            // The timer thread only posts a message. The handler does the counting and the view
            // updates on the thread it was created on, which is the main thread, since the
            // activity is constructed there.
            Message message = new Message();    
            message.what = 1;  
            handler.sendMessage(message);  
        }  
    };

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Worked example: the first tick turns 600 into 599, shown as 09:59. The tick that
            // reaches 0 shows 00:00 and still polls, and the next tick cancels the timer.
            if (remainingSeconds>0) {
                remainingSeconds--;
                String time = "";
                String minutes = remainingSeconds/60 + "";
                String seconds = (remainingSeconds%60) + "";
                // Pads single-digit parts; for example, 65 seconds gives 1 and 5, shown as 01:05.
                if(minutes.length()==1){
                    minutes = "0"+minutes;
                }
                if(seconds.length()==1){
                    seconds = "0"+seconds;
                }
                time = minutes+":"+seconds;
                timeView.setText(time);

                // Polls at 590, 580 and so on down to 0, so at most 60 queries are sent.
                if (remainingSeconds%10 == 0) {
                    //查询结果
                    JSONObject j = new JSONObject();
                    // Inside this anonymous class, this is the Handler, so the success callback
                    // runs the handler's handleUpdateState.
                    AsyncRequestUtil.getInstance().request((r)->this.handleUpdateState(r),(r)->onQueryResult(r),
                            j, APPUrl.URL_ZhsmMove_QueryState);
                }
            } else {
                timer.cancel();
            }
            super.handleMessage(msg);
        }

        private void handleUpdateState(JSONObject j) throws JSONException{
            // Expects a Data object in the response, and a missing Data throws JSONException. A
            // Data without UpdateState changes nothing and leaves the countdown running.
            JSONObject data = j.getJSONObject("Data");
            if(data.has("UpdateState")){
                int updateState = data.getInt("UpdateState");
                if (3 == updateState) {
                    updated = true;
                    timer.cancel();
                    PageUtils.toDownloadQSM();

                } else if(2==updateState){
                    timer.cancel();

                    // Polling has already stopped. The dialog offers contacting support, or
                    // logging out with true on cancel.
                    UpdateSuccessActivity.this.confirm("升级遇到问题",
                            "万分抱歉，账号升级出现了一些问题，请联系我们的客服为你处理。",
                            "联系客服", "取消",
                            (dialog, which)->onContactServiceClick(dialog, which),
                            this::onLogoutClick,1);
                }
            }
        }

        private static void onContactServiceClick( DialogInterface dialog, int which){
            PageUtils.toOnlineAsk();
        }

        private void onLogoutClick( DialogInterface dialog, int which){
            logout(true);
        }

        private static void onQueryResult(JSONObject j) throws JSONException{
        }
    };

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
    public void onClick(View v) {

    }

    @Override
    public void onDestroy(){
        // Stops the timer thread so that no further ticks are posted once the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(updated){
                logout(false);
            }else {
                if(getIntent().getBooleanExtra("IsFromSplash",false)){
                    SplashLoginUtil.startNext();
                }else{
                    LoginUtil.startNext();
                }
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
