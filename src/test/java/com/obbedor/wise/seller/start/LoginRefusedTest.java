/*
 * Registers an account through the backend server, then types its phone and a different password
 * into the login screen that Screens opens and taps login. It waits for the answer dialog and
 * compares its message with the constant the backend's start actions use for a wrong password. It
 * then checks that the screen stays open, starts nothing, and that the shared login info does not
 * hold this phone.
 */
package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.start.Screens.openLogin;
import static com.obbedor.wise.seller.start.Screens.registerThroughServer;
import static com.obbedor.wise.seller.start.Screens.type;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.StartActions;

/** Log in from the launcher with a wrong password: the stand-in refuses, the login screen shows why. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    private static final String PHONE = "13800000002";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The account must exist so that the refusal concerns the password and not an unknown
        // account.
        registerThroughServer(backend.server(), PHONE, "secret1");

        LoginActivity login = openLogin();
        type(login, R.id.et_login_account, PHONE);
        type(login, R.id.et_login_password, "wrong-pass");
        login.findViewById(R.id.btn_login).performClick();

        // the request's progress dialog shows first: wait for the answer's dialog
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Read only after the wait, so this is the answer's dialog and not the progress dialog
        // shown during the request.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StartActions.MSG_WRONG_PASSWORD, shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // UserLoginInfo is a shared singleton; it must not carry this phone after the refusal,
        // showing the refused login was not recorded.
        assertNotEquals(PHONE, UserLoginInfo.getInstances().getUserLoginName());
    }
}
