/*
 * Puts one user row into the backend store, then opens the bind screen three times with different
 * account texts and polls for each screen's asynchronous answer. The known login name must finish
 * the screen and start the password screen carrying the account and the union id. The unknown
 * phone must raise a plain dialog, leave the screen open and create no VeriCode row. Free text
 * must raise the refusal alert.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.InputPasswordActivity;
import com.obbedor.wise.seller.activity.login.WXBindAccountActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Binding a WeChat account (the screen WXEntryActivity opens with the WeChat profile): a stored
 * account goes on to its password, a new phone number is told where to register, any other text is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WXBindJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Builds, sets up and submits one bind screen: the extras are the profile fields the screen
     * expects, the typed account is the only input, and the tv_next click starts the check. It
     * returns without waiting, so each caller polls for the outcome it expects.
     */
    private static WXBindAccountActivity bindScreen(String account) {
        Intent in = new Intent().putExtra("WXNickName", "微信用户").putExtra("WXHeadImgUrl", "")
                .putExtra("WXUnionId", "union-1");
        WXBindAccountActivity bind = Robolectric.buildActivity(WXBindAccountActivity.class, in).setup().get();
        ((EditText) bind.findViewById(R.id.et_account)).setText(account);
        bind.findViewById(R.id.tv_next).performClick();
        return bind;
    }

    @Test
    public void storedAccountNewPhoneOrRefusal() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("ContactId", "shop1");
        user.addProperty("UserLoginName", "13900000016");
        // Inserted before any screen opens, with a ContactId and login name, so the first check
        // finds an existing account under that name.
        backend.server().store().insert("User", "UserId", user);

        WXBindAccountActivity bind = bindScreen("13900000016");
        // The screen finishes only once the check's answer has come, so the started intent is read
        // after this wait and not before.
        waitUntil("the account checked", bind::isFinishing);
        Intent password = shadowOf(bind).getNextStartedActivity();
        assertEquals(InputPasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("13900000016", password.getStringExtra("Account"));
        assertEquals("union-1", password.getStringExtra("WXUnionId"));

        // this build is the merchant product (type 51): a new phone number is sent to the other
        // product to register, no code is asked for
        WXBindAccountActivity register = bindScreen("13900000017");
        // The tip is a plain Dialog, so the AlertDialog type test keeps an alert or progress
        // dialog from ending this wait.
        waitUntil("the register tip", () -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(register.isFinishing());
        // An empty VeriCode table shows that no verification code was requested for the new
        // number.
        assertTrue(backend.server().store().filter("VeriCode", r -> true).isEmpty());

        bindScreen("nobody");
        // ProgressDialog extends AlertDialog, so the request's progress dialog is excluded here,
        // or the wait would end before the refusal shows.
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("绑定老用户，请输入正确的用户名；\n注册新用户，请输入正确的手机号。", String.valueOf(shadowOf(refusal).getMessage()));
        refusal.dismiss();
    }
}
