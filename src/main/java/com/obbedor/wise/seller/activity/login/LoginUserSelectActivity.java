/*
 * Lists the accounts kept in the user-login preferences file, sorted by name. Tapping the current
 * account just closes the list. Tapping another account, or the "other" link, stores that name as
 * "Phone" in the main preferences, where LoginActivity.fillLastLogin reads it, and then calls
 * logout(false).
 */
package com.obbedor.wise.seller.activity.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 切换账号：列出在本机登录过的账号；选中其他账号后退出当前登录，回到登录界面并填入该账号。
 */
public class LoginUserSelectActivity extends BaseActivity {

    private final List<String> loginNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_user_select);

        SharedPreferences users = getSharedPreferences(APPConstants.SP_USERLOGIN_URL, MODE_PRIVATE);
        for (Map.Entry<String, ?> e : users.getAll().entrySet()) {
            // Only entries with string values count, and the entry key is the name shown.
            if (e.getValue() instanceof String) {
                loginNames.add(e.getKey());
            }
        }
        // Plain String order, so upper-case names sort before lower-case ones.
        Collections.sort(loginNames);

        ListView list = (ListView) findViewById(R.id.lv_login_users);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, loginNames));
        list.setOnItemClickListener(this::onUserClick);
        findViewById(R.id.tv_login_other).setOnClickListener(v -> switchTo(""));
    }

    private void onUserClick(AdapterView<?> parent, View view, int position, long id) {
        String name = loginNames.get(position);
        // Choosing the account already logged in closes the list without logging out.
        if (name.equals(UserLoginInfo.getInstances().getUserLoginName())) {
            finish();
            return;
        }
        switchTo(name);
    }

    /** 退出当前账号，登录界面填入 name（空串：登录其他账号）。 */
    private void switchTo(String name) {
        // Written before logout so the name is stored first. The empty string from "other" leaves
        // the account field blank.
        getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE).edit()
                .putString("Phone", name).commit();
        logout(false);
    }
}
