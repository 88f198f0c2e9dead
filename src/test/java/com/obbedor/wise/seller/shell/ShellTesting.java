package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StartActions;

/** Set-up the shell tests share: a shop registered on the stand-in, its owner logged in from the launcher. */
final class ShellTesting {

    static final String PASSWORD = "secret1";

    private ShellTesting() {
    }

    /** Registers the phone's shop, logs in from the launcher and returns the home intent the login started. */
    static Intent registerAndLogIn(BackendRule backend, String phone) throws Exception {
        JsonObject code = new JsonObject();
        code.addProperty("Phone", phone);
        BackendRule.post(StartActions.ACT_REGISTER_CODE, code);
        JsonObject reg = new JsonObject();
        reg.addProperty("Phone", phone);
        reg.addProperty("BusinessType", "1");
        reg.addProperty("Password", PASSWORD);
        reg.addProperty("RePassword", PASSWORD);
        reg.addProperty("VeriCode", backend.server().store()
                .findFirst("VeriCode", r -> phone.equals(r.get("Phone").getAsString())).get("Code").getAsString());
        assertTrue(BackendRule.post(StartActions.ACT_REGISTER, reg).get("IsSuccess").getAsBoolean());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("the login", login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }
}
