/*
 * Has no layout of its own. On first creation it opens the shared select list (CommonSelect_Action
 * in its Register_Action mode) with the current trade checked, then waits for the answer. A chosen
 * trade is sent to the server. On success the login data is changed in place and RESULT_OK is
 * returned. On failure the server's message is shown and the screen closes when that alert is
 * answered. Every other outcome closes the screen with the default cancelled result.
 */
package com.obbedor.wise.seller.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改商户行业：在与注册时相同的行业列表中选择，保存到服务器后更新登录信息中的行业，
 * 调用方（账户信息）随后重新读取 UserLoginInfo 的行业名称。
 */
public class SelectTradeActivity extends BaseActivity {

    /** 保存商户行业（参数 TradeId、TradeName） */
    public static final String URL_UpdateTrade = "User.UpdateTrade";

    /**
     * The request code for the inner select list only. The caller's own request code is kept apart
     * from it and is answered through setResult.
     */
    private static final int REQUEST_TRADE = 1;

    /** 打开行业选择；选择并保存后以 requestCode 返回调用方。 */
    public static void launchActivityForUpdateTrade(Activity act, int requestCode) {
        Intent intent = new Intent(act, SelectTradeActivity.class);
        act.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the select list was already started and is still on top. Starting it
        // again would stack a second list.
        if (savedInstanceState == null) {
            Intent intent = new Intent(WiseActions.CommonSelect_Action);
            intent.putExtra("ClassType", WiseActions.Register_Action);
            intent.putExtra("SelectedId", String.valueOf(UserLoginInfo.getInstances().getTradeId()));
            intent.putExtra("Name", UserLoginInfo.getInstances().getTradeName());
            startActivityForResult(intent, REQUEST_TRADE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TRADE) {
            return;
        }
        // 行业列表以 resultCode 1 返回 SelectedId / Name；其他结果视为取消
        if (resultCode != 1 || data == null || StringUtil.isStringEmpty(data.getStringExtra("SelectedId"))) {
            // Finishing without setResult leaves RESULT_CANCELED, so the caller keeps its current
            // trade name.
            finish();
            return;
        }
        final String tradeId = data.getStringExtra("SelectedId");
        final String tradeName = data.getStringExtra("Name");
        try {
            JSONObject params = new JSONObject();
            params.put("TradeId", tradeId);
            params.put("TradeName", tradeName);
            AsyncRequestUtil.getInstance(this).request(result -> onTradeSaved(tradeId, tradeName),
                    result -> onTradeNotSaved(result), params, URL_UpdateTrade);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void onTradeSaved(String tradeId, String tradeName) throws JSONException {
        // Writing into the object UserLoginInfo holds is what lets the caller read the new trade
        // name from UserLoginInfo afterwards. No new login data is fetched.
        JSONObject login = (JSONObject) UserLoginInfo.getInstances().getLoginData();
        login.put("TradeId", tradeId);
        login.put("TradeName", tradeName);
        setResult(RESULT_OK);
        finish();
    }

    private void onTradeNotSaved(JSONObject result) {
        alert(result.optString("Message", "保存失败"), (d, i) -> finish());
    }
}
