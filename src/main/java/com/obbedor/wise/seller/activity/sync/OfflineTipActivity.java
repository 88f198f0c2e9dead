/*
 * Explains offline list mode and offers a button to switch back to online mode. The button runs
 * CheckNetTask. Only when onPostExecute reports a connection does the screen store the online
 * flag, raise the reload flags and close. Otherwise it shows a toast and stays open.
 */
package com.obbedor.wise.seller.activity.sync;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class OfflineTipActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_offline_tip);

        setupViews();
    }

    private void setupViews() {
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("列表说明");

        findViewById(R.id.btn_change_pattern).setOnClickListener(view -> switchToOnlineMode(view));
    }

    private void switchToOnlineMode(View view) {
        // 先检查网络可用，并完成自动切换；结果在检查结束后才读
        CheckNetTask ctn = new CheckNetTask() {
            @Override
            protected void onPostExecute(Boolean canConnect) {
                if (canConnect) {
                    AndroidUtil.showToastMessage(baseContext, "已切换至在线模式", Toast.LENGTH_LONG);
                    // The key is the lower-cased user id followed by IsOnlinePatternKey, so each
                    // user has their own online flag.
                    BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
                    // Both static flags are raised before finish, so the change is recorded by the
                    // time this screen closes.
                    BaseListActivity.isRunReloadOnce = true;
                    BaseTabListActivity.isRunReloadOnce = true;
                    finish();
                } else {
                    AndroidUtil.showToastMessage(baseContext, "当前网络不可用,请检查网络后重试.", Toast.LENGTH_LONG);
                }
            }
        };
        // The result arrives later in onPostExecute, so nothing after this line can rely on it.
        ctn.execute("");
    }
}
