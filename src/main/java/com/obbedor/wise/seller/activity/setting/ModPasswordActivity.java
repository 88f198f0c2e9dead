/*
 * Changes the password. The three fields are bound in onCreate, and the save button calls save.
 * save checks the entries on the device and only then sends MD5 digests of the old and new
 * passwords through SettingBusiness. The server's answer reaches handle: on success it shows a
 * toast and closes the screen, and on failure it alerts the server's message.
 */
package com.obbedor.wise.seller.activity.setting;

import android.os.Bundle;
import android.widget.EditText;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SettingBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged-in user's password (settings screen): the old password, the new one twice.
 * The passwords go to the server as MD5 digests, as the login sends them.
 */
public class ModPasswordActivity extends BaseActivity {

    /**
     * These are bound once in onCreate and read on each save press.
     */
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_mod_password);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_mod_password));
        oldPassword = (EditText) findViewById(R.id.shell_old_password);
        newPassword = (EditText) findViewById(R.id.shell_new_password);
        confirmPassword = (EditText) findViewById(R.id.shell_confirm_password);
        findViewById(R.id.shell_mod_password_save).setOnClickListener(v -> save());
    }

    /**
     * The checks run in order: old password empty, new password empty, then the confirmation
     * differing from the new password. The first failing check is alerted and nothing is sent. The
     * confirmation is compared as typed text, before any hashing.
     */
    private void save() {
        String oldPwd = oldPassword.getText().toString();
        String newPwd = newPassword.getText().toString();
        if (oldPwd.isEmpty()) {
            alert(getString(R.string.shell_old_password_empty));
            return;
        }
        if (newPwd.isEmpty()) {
            alert(getString(R.string.shell_new_password_empty));
            return;
        }
        if (!newPwd.equals(confirmPassword.getText().toString())) {
            alert(getString(R.string.shell_password_not_same));
            return;
        }
        try {
            // Only the two digests are handed to SettingBusiness; the typed passwords are not.
            new SettingBusiness(this).modPassword(MD5.md5(oldPwd), MD5.md5(newPwd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        // Only the answer to ACT_ModPassword is acted on here.
        if (data instanceof BusinessData
                && SettingBusiness.ACT_ModPassword.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            if (answer.optBoolean(BusinessData.RP_IsSuccess)) {
                AndroidUtil.showToast(getString(R.string.shell_password_changed));
                finish();
            } else {
                alert(answer.optString(BusinessData.RP_Message));
            }
        }
        // Every piece of data, this answer included, is also passed on to BaseActivity's handle.
        super.handle(data, type);
    }
}
